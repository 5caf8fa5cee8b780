/*
 * Theme lookups and a menu hook for the activities; AndromoActivity.onCreate passes
 * getThemeColor's result to applyThemeColors.
 */
package com.dratebex.android;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.MenuItem;

public class ThemeHelper
{
    /**
     * The colorPrimary of the context's theme.
     */
    public static int getThemeColor(Context context)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, data holds the colour itself; when the theme lacks the attribute,
        // data keeps TypedValue's default 0.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * Returns true only for a menu item handled here; the app's menus hold none yet.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem menuItem)
    {
        return false;
    }
}
