/*
 * Both methods are empty static bodies, so any argument is ignored and no ad layout is ever
 * filled.
 */
package com.dratebex.android;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it serves no ad and leaves each ad
 * slot empty.
 */
public class AdLoader
{
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void prepareAds()
    {
    }
}
