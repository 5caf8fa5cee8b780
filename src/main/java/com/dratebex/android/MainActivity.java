/*
 * Fills the subclass hooks of the base activities with fixed answers: a "Dashboard" type, its
 * title string, and the screens listed in the activity_000_classes array.
 */
package com.dratebex.android;

import android.widget.LinearLayout;

/**
 * The launcher: a dashboard that lists the app's other screens.
 */
public class MainActivity extends DashboardActivity
{
    private static AndromoActivity.FeatureGate adGate = new AndromoActivity.FeatureGate();

    /**
     * Empty, so the theme colour that onCreate passes leaves this screen unchanged.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor)
    {
    }

    @Override
    protected final String getActivityType()
    {
        return "Dashboard";
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // FeatureGate treats "none" as off, so this always returns false.
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        // After the base preparation, the ad goes into the layout's contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.MainActivity_activity_title);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean showsAd()
    {
        return true;
    }

    @Override
    protected final boolean hidesActionBar()
    {
        return false;
    }
}
