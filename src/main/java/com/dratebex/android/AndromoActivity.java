/*
 * Base activity whose onCreate calls the subclass hooks in a fixed order: the subclass sets its
 * layout, then receives the theme's colorPrimary as background and black as foreground. Subclasses
 * also supply their type, title, ad choice and the screens they link to, and FeatureGate decides a
 * feature from its string alone.
 */
package com.dratebex.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. onCreate sets the screen's layout, then hands it the theme colour.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a feature is on; a feature set to "none" is off.
     */
    public static class FeatureGate
    {
        public boolean isEnabled(Context context, String feature)
        {
            // The context is not consulted; only the string decides, so "none" gives false and
            // anything else, null included, gives true.
            return !"none".equals(feature);
        }
    }

    protected abstract void applyThemeColors(int backgroundColor, int foregroundColor);
    protected abstract String getActivityType();
    protected abstract boolean shouldShowAds();
    protected abstract String getActivityTitle();
    public abstract String[] getActivityClasses();
    protected abstract void setContentLayout();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentLayout();
        applyThemeColors(ThemeHelper.getThemeColor(this), Color.BLACK);
    }

    /**
     * Prepares the ads; a screen then fills its own slot.
     */
    public void reloadAds()
    {
        AdLoader.prepareAds();
    }

    protected void setActivityTitle(int titleId)
    {
        setTitle(titleId);
    }
}
