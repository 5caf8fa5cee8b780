/*
 * Robolectric tests for the app's screens: the manifest's launcher dashboard, a dashboard subclass
 * that hides its bar, and the contact card. Each test builds its activity fully and then checks
 * views, or clicks and reads back the intent recorded on the application's shadow. Tests that
 * check the failure path switch the shadow to throw for intents that no activity handles, then
 * read the latest toast.
 */
package com.dratebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test method runs on a fresh instance in its own Robolectric environment, so started intents
 * and toasts do not carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** A dashboard that hides its action bar; its own name is its entry in the screen list. */
    public static class HiddenBarDashboard extends DashboardActivity {
        /**
         * Left empty so the test dashboard applies no colors.
         */
        @Override protected void applyThemeColors(int backgroundColor, int foregroundColor) { }
        @Override protected String getActivityType() { return "Dashboard"; }
        @Override protected boolean shouldShowAds() { return false; }
        @Override protected String getActivityTitle() { return ""; }
        /**
         * Lists only itself, so its own screen is the single entry.
         */
        @Override public String[] getActivityClasses() { return new String[] {"ScreensTest$HiddenBarDashboard"}; }
        @Override protected boolean showsAd() { return false; }
        /**
         * The dashboard test below expects a hidden bar to leave currentIndex at -1, while the
         * launcher, which shows its bar, has 0.
         */
        @Override protected boolean hidesActionBar() { return true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves the launcher just as the system would. The cast fails if the manifest's launcher is
     * not a DashboardActivity.
     */
    private DashboardActivity startLauncher() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, info.activityInfo.name);
        return (DashboardActivity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
    }

    /**
     * Built without an intent, so the card shows only what the class itself supplies.
     */
    private Contact_1578643715_5d256731ab startContact() {
        return Robolectric.buildActivity(Contact_1578643715_5d256731ab.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns and gives null when none was started,
     * so each tap reads only its own intent.
     */
    private Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherListsTheContactScreenAndOpensIt() throws Exception {
        DashboardActivity launcher = startLauncher();
        assertTrue(launcher.getSupportActionBar().isShowing());
        assertEquals(0, launcher.currentIndex);

        RecyclerView list = launcher.findViewById(R.id.recyclerView);
        // Runs pending main-looper work so that the adapter and the first row exist before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Contact us", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.performClick();
        assertEquals(Contact_1578643715_5d256731ab.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void launcherShareItemSharesTheAppAndOtherItemsFallThrough() throws Exception {
        DashboardActivity launcher = startLauncher();
        // Clicks the item through the activity's menu, so the share intent is read from the
        // application's shadow.
        shadowOf(launcher).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Dratebex"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        // The launcher does not handle add_contact: it returns false and starts nothing, and the
        // share intent was already consumed above.
        assertFalse(launcher.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dashboardThatHidesItsBarSkipsTheIndexLookup() {
        HiddenBarDashboard dashboard = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
        assertFalse(dashboard.getSupportActionBar().isShowing());
        assertEquals(-1, dashboard.currentIndex);
    }

    @Test
    public void contactCardShowsTheSetFieldsAndHidesTheEmptyOnes() {
        Contact_1578643715_5d256731ab contact = startContact();
        assertEquals("Contact us", contact.getTitle().toString());
        // Phones 1 and 2 are set and 3 and 4 are not. The separators and the description show
        // because their sections have content.
        int[] shown = {R.id.title, R.id.phone1Layout, R.id.phone2Layout, R.id.phoneSeparator, R.id.emailLayout,
                R.id.emailSeparator, R.id.websiteLayout, R.id.websiteSeparator, R.id.addressLayout,
                R.id.descriptionSeparator, R.id.description, R.id.phone1Icon};
        for (int id : shown) assertEquals(View.VISIBLE, contact.findViewById(id).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.phone3Layout).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.phone4Layout).getVisibility());
        // A later phone row shows its icon only when no earlier phone is listed.
        assertEquals(View.INVISIBLE, contact.findViewById(R.id.phone2Icon).getVisibility());

        assertEquals("Dratebex Studio", text(contact, R.id.title));
        assertEquals("+1 555 0100", text(contact, R.id.phone1));
        assertEquals("Work", text(contact, R.id.phone1Label));
        assertEquals("Mobile", text(contact, R.id.phone2Label));
        assertEquals("hello@example.com", text(contact, R.id.email));
        assertEquals("https://www.example.com/", text(contact, R.id.website));
        assertEquals("12 Harbour Road\nSpringfield", text(contact, R.id.addressText));
        assertEquals("We make small apps.", text(contact, R.id.description));

        // PorterDuffColorFilter.equals compares color and mode, so the icon must be tinted with
        // colorPrimary using SRC_IN.
        int themeColor = app.getResources().getColor(R.color.colorPrimary, null);
        assertEquals(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN),
                ((ImageView) contact.findViewById(R.id.emailIcon)).getColorFilter());
        // The card opts out of ads, so no ad slot is filled.
        assertFalse(contact.shouldShowAds());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void contactTapsDialMailOpenAndMap() {
        Contact_1578643715_5d256731ab contact = startContact();
        Intent dial = tap(contact, R.id.phone1Layout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart decodes the tel: URI, so the number keeps its spaces.
        assertEquals("+1 555 0100", dial.getData().getSchemeSpecificPart());
        Intent mail = tap(contact, R.id.emailLayout);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:hello@example.com", mail.getDataString());
        Intent web = tap(contact, R.id.websiteLayout);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/", web.getDataString());
        // The map intent is a geo URI at 0,0 whose query is the address followed by the card title
        // in parentheses, with the newline kept in the decoded form.
        Intent map = tap(contact, R.id.addressLayout);
        assertEquals("geo", map.getData().getScheme());
        assertEquals("0,0?q=12 Harbour Road\nSpringfield(Dratebex Studio)", map.getData().getSchemeSpecificPart());

        // From here on, startActivity throws when no activity resolves the intent; none is
        // registered, so the tap must fall back to a toast.
        shadowOf(app).checkActivities(true);
        contact.findViewById(R.id.websiteLayout).performClick();
        assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addContactFillsTheInsertScreen() {
        Contact_1578643715_5d256731ab contact = startContact();
        shadowOf(contact).clickMenuItem(R.id.add_contact);
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // NAME and COMPANY both carry the screen title "Contact us", not the card's heading
        // "Dratebex Studio".
        assertEquals("Contact us", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Contact us", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("+1 555 0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
        assertEquals("+1 555 0199", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, 0));
        // Phone 3 is empty on the card, so no tertiary phone extra is added.
        assertFalse(insert.hasExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE));
        assertEquals("hello@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("12 Harbour Road\nSpringfield", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        // With activity checks on, the insert intent finds no contacts app and the card shows a
        // toast instead.
        shadowOf(app).checkActivities(true);
        shadowOf(contact).clickMenuItem(R.id.add_contact);
        assertEquals(app.getString(R.string.contacts_app_not_available), ShadowToast.getTextOfLatestToast());
    }
}
