/*
 * Abstract base for dashboard screens built on a recycler activity, where each subclass decides
 * through showsAd and hidesActionBar whether an ad loads and whether the action bar is hidden.
 * onCreate does both, and while the bar is visible finds this class's position in the activity
 * class list and keeps it in currentIndex. The options menu gets a share item that launches
 * IntentHelper's share intent, and any other item goes to ThemeHelper first and then to the base
 * class.
 */
package com.dratebex.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
    /**
     * Stays -1 until onCreate finds this class in the activity list, and also stays -1 when there
     * is no match or the action bar is hidden.
     */
    int currentIndex = -1;
    private ImageView backgroundImage;

    protected abstract boolean showsAd();
    protected abstract boolean hidesActionBar();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean actionBarVisible = true;

        if (hidesActionBar())
        {
            actionBarVisible = false;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }

        // The search runs only while the action bar is visible and no index was found yet; for an
        // entry "Foo" the comparison is against getPackageName() plus ".Foo".
        if (actionBarVisible && currentIndex == -1)
        {
            String[] activityClasses = getActivityClasses();

            // Class names in the array are relative to the package,
            // so prefix them with the package name and a '.'.

            String activityName = getClass().getName();
            String packageString = getPackageName() + '.';

            int classesCount = activityClasses.length;

            for (int i = 0; i < classesCount; i++)
            {
                if (activityName.equals(packageString + activityClasses[i]))
                {
                    currentIndex = i;
                    break;
                }
            }
        }

        if (showsAd()) AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // prepareAds runs on every create, whether or not this screen shows an ad.
        AdLoader.prepareAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) menuInflater.inflate(R.menu.dashboard_options_menu, menu);

        // The share item is added in code after the inflated menu, and SHOW_AS_ACTION_IF_ROOM puts
        // it in the action bar only when space allows.
        MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareMenuItem != null)
        {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);

            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.share:

                startActivity(IntentHelper.createShareIntent(this));

                return true;

            default:

                // ThemeHelper gets the first chance at other items; only when it returns false
                // does the base class handle them.
                return ThemeHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
        }
    }
}
