/*
 * Shows a contact screen built entirely from string resources: a title, up to four phone numbers
 * with labels, an email address, a website, an HTML address and an HTML description, where an
 * empty string hides that row. onCreate reads every resource once, fills and reveals the rows that
 * have data, shows separators only between visible groups, and wires each row's tap to dial, send
 * mail, open the URL or show a map through IntentHelper. The options menu's add-contact item packs
 * the same resources into a contacts ACTION_INSERT intent, advancing nextPhoneKey and
 * nextPhoneTypeKey together and mapping labels through phoneTypeCode. applyThemeColors tints the
 * row icons with the theme background color.
 */
package com.dratebex.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact_1578643715_5d256731ab extends AndromoActivity
{
    /**
     * Holds -1 until onCreate first fetches the theme color from ThemeHelper, so the lookup runs
     * at most once per instance.
     */
    int themeColor = -1;

    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.FeatureGate adGate = new AndromoActivity.FeatureGate();

    private int currentIndex = -1;

    /**
     * Returns the insert-extra key for the next phone slot, starting from "" when no slot is used.
     * After the third slot it keeps returning TERTIARY_PHONE, so a fourth number would overwrite
     * the third.
     */
    private static String nextPhoneKey(String key)
    {
        if (key.equals("")) return ContactsContract.Intents.Insert.PHONE;
        else if (key.equals(ContactsContract.Intents.Insert.PHONE)) return ContactsContract.Intents.Insert.SECONDARY_PHONE;
        else if (key.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE)) return ContactsContract.Intents.Insert.TERTIARY_PHONE;
        else return ContactsContract.Intents.Insert.TERTIARY_PHONE;
    }

    /**
     * Same sequence as nextPhoneKey, but for the type extras; callers advance both from "" in the
     * same step, so the nth number and its type always land in matching slots (PHONE with
     * PHONE_TYPE, SECONDARY_PHONE with SECONDARY_PHONE_TYPE, and so on).
     */
    private static String nextPhoneTypeKey(String key)
    {
        if (key.equals("")) return ContactsContract.Intents.Insert.PHONE_TYPE;
        else if (key.equals(ContactsContract.Intents.Insert.PHONE_TYPE)) return ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
        else if (key.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE)) return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
        else return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
    }

    /**
     * Maps a phone label to a Phone type code by exact match against the localized label strings.
     * An empty label counts as work. Any other label gives TYPE_CUSTOM, and the caller then sends
     * the label text as the custom type.
     */
    private int phoneTypeCode(String label)
    {
        // Labels are compared exactly with the localized strings, so a label differing in case or
        // spacing falls through to TYPE_CUSTOM.
        if (label.equals(getString(R.string.contact_us_phone_label_work))) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        else if (label.equals(getString(R.string.contact_us_phone_label_home))) return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        else if (label.equals(getString(R.string.contact_us_phone_label_mobile))) return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        else if (label.equals(getString(R.string.contact_us_phone_label_fax))) return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        else if (label.equals("")) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        else return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
    }

    /**
     * Gives every contact row icon the theme background color; the ids are looked up each time and
     * null-checked, so a layout without one of them skips that icon rather than throwing.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor)
    {
        // A transparent background leaves the icons with their own colors.
        if (backgroundColor != Color.TRANSPARENT)
        {
            ImageView iconView;

            iconView = (ImageView) findViewById(R.id.phone1Icon);
            // SRC_IN keeps the icon's shape and alpha but paints all its visible pixels with the
            // given color.
            if (iconView != null) iconView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);

            iconView = (ImageView) findViewById(R.id.phone2Icon);
            if (iconView != null) iconView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);

            iconView = (ImageView) findViewById(R.id.phone3Icon);
            if (iconView != null) iconView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);

            iconView = (ImageView) findViewById(R.id.phone4Icon);
            if (iconView != null) iconView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);

            iconView = (ImageView) findViewById(R.id.emailIcon);
            if (iconView != null) iconView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);

            iconView = (ImageView) findViewById(R.id.websiteIcon);
            if (iconView != null) iconView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);

            iconView = (ImageView) findViewById(R.id.addressIcon);
            if (iconView != null) iconView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The back key and the lifecycle overrides below only delegate to the base activity.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected final String getActivityType()
    {
        // Fixed type name handed back to the base activity.
        return "Contact";
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Whether ads show depends only on the shared gate's answer for this activity.
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        // After the base reload, loads an ad into the same contentAdLayout container that onCreate
        // fills.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle()
    {
        // Uses the activity-title resource, the same string the add-contact intent uses for name
        // and company.
        return getString(R.string.Contact_1578643715_5d256731ab_activity_title);
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Returns the app's activity class list from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout()
    {
        // contact_us_main is the layout that holds every id looked up in onCreate and
        // applyThemeColors.
        setContentView(R.layout.contact_us_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 means not fetched yet; see the field.
        if (themeColor == -1) themeColor = ThemeHelper.getThemeColor(this);

        setActivityTitle(R.string.Contact_1578643715_5d256731ab_activity_title);

        // This on-screen title is separate from the activity title; when it is empty the title
        // view is left as the layout defines it, and the map label later falls back to the address
        // text.
        String title = getString(R.string.Contact_1578643715_5d256731ab_title);
        if (!title.equals(""))
        {
            TextView titleView = (TextView) findViewById(R.id.title);
            if (titleView != null)
            {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        // Every contact field is a string resource where the empty string means absent; the has
        // flags computed here decide which rows appear and which separators are drawn between
        // them.
        String phone1 = getString(R.string.Contact_1578643715_5d256731ab_phone1);
        boolean hasPhone1 = (!phone1.equals(""));

        String phone2 = getString(R.string.Contact_1578643715_5d256731ab_phone2);
        boolean hasPhone2 = (!phone2.equals(""));

        String phone3 = getString(R.string.Contact_1578643715_5d256731ab_phone3);
        boolean hasPhone3 = (!phone3.equals(""));

        String phone4 = getString(R.string.Contact_1578643715_5d256731ab_phone4);
        boolean hasPhone4 = (!phone4.equals(""));

        final String email = getString(R.string.Contact_1578643715_5d256731ab_email);
        boolean hasEmail = (!email.equals(""));

        final String website = getString(R.string.Contact_1578643715_5d256731ab_website_url);
        boolean hasWebsite = (!website.equals(""));

        final String address = getString(R.string.Contact_1578643715_5d256731ab_address_text);
        boolean hasAddress = (!address.equals(""));

        String description = getString(R.string.Contact_1578643715_5d256731ab_description);
        boolean hasDescription = (!description.equals(""));

        // Checking for non-empty phone numbers and if they exist,
        // displaying them in their respective views

        if (hasPhone1)
        {
            // Rows are filled and made clickable only when their layout exists; if the layout id
            // is missing the row is skipped entirely, listener included.
            RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone1Layout);

            TextView phoneNumberView, phoneTypeView;

            phoneNumberView = (TextView) findViewById(R.id.phone1);
            phoneTypeView = (TextView) findViewById(R.id.phone1Label);

            ImageView phoneIcon = (ImageView) findViewById(R.id.phone1Icon);

            if (phoneLayout != null)
            {
                phoneLayout.setVisibility(View.VISIBLE);

                if (phoneNumberView != null) phoneNumberView.setText(phone1);

                // The label is shown as written; its mapping to a contact phone type happens only
                // in phoneTypeCode when adding the contact.
                String phoneLabel = getString(R.string.Contact_1578643715_5d256731ab_phone1_label);

                if (phoneTypeView != null) phoneTypeView.setText(phoneLabel);

                phoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Tapping the row passes the raw number string from resources to
                        // IntentHelper.callPhone.
                        IntentHelper.callPhone(Contact_1578643715_5d256731ab.this, phone1);
                    }
                });
            }
        }

        if (hasPhone2)
        {
            RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone2Layout);

            TextView phoneNumberView, phoneTypeView;

            phoneNumberView = (TextView) findViewById(R.id.phone2);
            phoneTypeView = (TextView) findViewById(R.id.phone2Label);

            ImageView phoneIcon = (ImageView) findViewById(R.id.phone2Icon);

            if (phoneLayout != null)
            {
                phoneLayout.setVisibility(View.VISIBLE);

                if (phoneNumberView != null) phoneNumberView.setText(phone2);

                String phoneLabel = getString(R.string.Contact_1578643715_5d256731ab_phone2_label);

                if (phoneTypeView != null) phoneTypeView.setText(phoneLabel);
                // The icon is turned on only when no earlier phone is shown, so among rows two to
                // four the icon appears on at most the first visible one; with phone1 empty and
                // phone2 and phone3 set, only phone2's icon is made visible.
                if (phoneIcon != null)
                {
                    if (!hasPhone1) phoneIcon.setVisibility(View.VISIBLE);
                }

                phoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        IntentHelper.callPhone(Contact_1578643715_5d256731ab.this, phone2);
                    }
                });
            }
        }

        if (hasPhone3)
        {
            RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone3Layout);

            TextView phoneNumberView, phoneTypeView;

            phoneNumberView = (TextView) findViewById(R.id.phone3);
            phoneTypeView = (TextView) findViewById(R.id.phone3Label);

            ImageView phoneIcon = (ImageView) findViewById(R.id.phone3Icon);

            if (phoneLayout != null)
            {
                phoneLayout.setVisibility(View.VISIBLE);

                if (phoneNumberView != null) phoneNumberView.setText(phone3);

                String phoneLabel = getString(R.string.Contact_1578643715_5d256731ab_phone3_label);

                if (phoneTypeView != null) phoneTypeView.setText(phoneLabel);
                if (phoneIcon != null)
                {
                    // Shown only when phones one and two are both empty, so this row is the first
                    // visible phone row.
                    if (!hasPhone1 && !hasPhone2) phoneIcon.setVisibility(View.VISIBLE);
                }

                phoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        IntentHelper.callPhone(Contact_1578643715_5d256731ab.this, phone3);
                    }
                });
            }
        }

        if (hasPhone4)
        {
            RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone4Layout);

            TextView phoneNumberView, phoneTypeView;

            phoneNumberView = (TextView) findViewById(R.id.phone4);
            phoneTypeView = (TextView) findViewById(R.id.phone4Label);

            ImageView phoneIcon = (ImageView) findViewById(R.id.phone4Icon);

            if (phoneLayout != null)
            {
                phoneLayout.setVisibility(View.VISIBLE);

                if (phoneNumberView != null) phoneNumberView.setText(phone4);

                String phoneLabel = getString(R.string.Contact_1578643715_5d256731ab_phone4_label);

                if (phoneTypeView != null) phoneTypeView.setText(phoneLabel);
                if (phoneIcon != null)
                {
                    // Shown only when phones one to three are all empty.
                    if (!hasPhone1 && !hasPhone2 && !hasPhone3) phoneIcon.setVisibility(View.VISIBLE);
                }

                phoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        IntentHelper.callPhone(Contact_1578643715_5d256731ab.this, phone4);
                    }
                });
            }
        }

        // Showing phone separator, if one of the phone numbers and
        // either one of the email, website or address is available

        if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) && (hasEmail || hasWebsite || hasAddress))
        {
            View separatorView = findViewById(R.id.phoneSeparator);
            if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
        }

        // Checking for non-empty email id and if it exists,
        // displaying it in the view

        if (hasEmail)
        {
            RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
            TextView emailAddressView = (TextView) findViewById(R.id.email);

            @SuppressWarnings("unused")
            ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);

            if (emailLayout != null)
            {
                emailLayout.setVisibility(View.VISIBLE);
                if (emailAddressView != null) emailAddressView.setText(email);

                // Code for sending email to the current id, when selected

                emailLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens a mail composer addressed to this email, with empty subject and
                        // body.
                        IntentHelper.sendEmail(Contact_1578643715_5d256731ab.this, email, "", "");
                    }
                });

                // Displaying a separator below the email section, if either
                // one of the the website or address views is being displayed

                if (hasWebsite || hasAddress)
                {
                    View separatorView = findViewById(R.id.emailSeparator);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Checking for non-empty website url and if it exists,
        // displaying it in the view

        if (hasWebsite)
        {
            RelativeLayout websiteLayout = (RelativeLayout) findViewById(R.id.websiteLayout);
            TextView websiteUrlView = (TextView) findViewById(R.id.website);

            @SuppressWarnings("unused")
            ImageView websiteIcon = (ImageView) findViewById(R.id.websiteIcon);

            if (websiteLayout != null)
            {
                websiteLayout.setVisibility(View.VISIBLE);
                if (websiteUrlView != null) websiteUrlView.setText(website);

                // Code for opening the website url when selected

                websiteLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // IntentHelper.openUrl can throw ActivityNotFoundException when no
                        // installed app handles the URL; the catch turns that into a short toast
                        // instead of a crash.
                        try
                        {
                            IntentHelper.openUrl(Contact_1578643715_5d256731ab.this, website);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(Contact_1578643715_5d256731ab.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Displaying a separator below the website section, if
                // the address view is being displayed

                if (hasAddress)
                {
                    View separatorView = findViewById(R.id.websiteSeparator);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Checking for non-empty address text and if it exists,
        // displaying it in the view

        if (hasAddress)
        {
            RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.addressLayout);
            TextView addressLabelView = (TextView) findViewById(R.id.addressText);

            @SuppressWarnings("unused")
            ImageView addressIcon = (ImageView) findViewById(R.id.addressIcon);

            if (addressLayout != null)
            {
                addressLayout.setVisibility(View.VISIBLE);
                // The address resource is HTML, so it is parsed for display and its markup and
                // entities are rendered rather than shown literally.
                if (addressLabelView != null) addressLabelView.setText(Html.fromHtml(address));

                // Read once at setup; the listener below captures this value.
                final String addressCoordinates = getString(R.string.Contact_1578643715_5d256731ab_address_coordinates);

                // Code for opening a map for the address provided, when selected

                addressLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The map label is the on-screen title captured from onCreate; when that
                        // is empty it becomes the plain text of the address, so "<b>1 Main St</b>"
                        // gives the label "1 Main St".
                        String addressLabel = title;
                        if (addressLabel.equals("")) addressLabel = Html.fromHtml(address).toString();

                        // Non-empty coordinates take precedence; only without them is the map
                        // searched by the address's plain text.
                        if (!addressCoordinates.equals("")) IntentHelper.showMapAtCoordinates(Contact_1578643715_5d256731ab.this, addressCoordinates, addressLabel);
                        else IntentHelper.showMapAtAddress(Contact_1578643715_5d256731ab.this, Html.fromHtml(address).toString(), addressLabel);
                    }
                });
            }
        }

        // Checking for non-empty description text and if it exists,
        // displaying it in the view

        if (hasDescription)
        {
            TextView descriptionView = (TextView) findViewById(R.id.description);
            View separatorView = findViewById(R.id.descriptionSeparator);

            // If the description exists, it must be placed below a separator,
            // only when either one of the views above it was visible

            if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress) && (separatorView != null))
            {
                separatorView.setVisibility(View.VISIBLE);
            }

            if (descriptionView != null)
            {
                descriptionView.setVisibility(View.VISIBLE);
                // The description is HTML too and is rendered the same way as the address.
                descriptionView.setText(Html.fromHtml(description));
            }
        }

        // Loads the ad only after all rows have been set up.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private MenuItem addContactItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the add-contact menu, then lets the base class add its own items.
        getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);

        addContactItem = menu.findItem(R.id.add_contact);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            // Builds an insert request on the contacts URI whose extras prefill the new contact's
            // editor.
            case R.id.add_contact:

                String phone1Label, phone2Label, phone3Label, phone4Label;

                // Both keys start at "" and advance only when a number is present, so present
                // numbers fill PHONE, SECONDARY_PHONE and TERTIARY_PHONE in order with no gaps;
                // with phone1 empty and phones two and three set, phone2 goes to PHONE and phone3
                // to SECONDARY_PHONE.
                String phoneKey = "";
                String phoneTypeKey = "";

                // Counts the slots filled by phones one to three, which decides whether phone4
                // still fits.
                int phoneCount = 0;

                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

                // Name and company both come from the activity title, not the on-screen title that
                // onCreate shows; an empty title adds neither.
                String title = getString(R.string.Contact_1578643715_5d256731ab_activity_title);
                if (!title.equals("")) addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, title);
                if (!title.equals("")) addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, title);

                String phone1 = getString(R.string.Contact_1578643715_5d256731ab_phone1);
                if (!phone1.equals(""))
                {
                    phone1Label = getString(R.string.Contact_1578643715_5d256731ab_phone1_label);

                    phoneKey = nextPhoneKey(phoneKey);
                    phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

                    addContactIntent.putExtra(phoneKey, phone1);

                    int phone1Type = phoneTypeCode(phone1Label);

                    // A known type goes in as its int code; anything else puts the label string
                    // itself under the same type key, which the contacts insert extras accept as a
                    // custom label.
                    if (phone1Type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) addContactIntent.putExtra(phoneTypeKey, phone1Type);
                    else addContactIntent.putExtra(phoneTypeKey, phone1Label);

                    phoneCount++;
                }

                String phone2 = getString(R.string.Contact_1578643715_5d256731ab_phone2);
                if (!phone2.equals(""))
                {
                    phone2Label = getString(R.string.Contact_1578643715_5d256731ab_phone2_label);

                    phoneKey = nextPhoneKey(phoneKey);
                    phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

                    addContactIntent.putExtra(phoneKey, phone2);

                    int phone2Type = phoneTypeCode(phone2Label);

                    if (phone2Type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) addContactIntent.putExtra(phoneTypeKey, phone2Type);
                    else addContactIntent.putExtra(phoneTypeKey, phone2Label);

                    phoneCount++;
                }

                String phone3 = getString(R.string.Contact_1578643715_5d256731ab_phone3);
                if (!phone3.equals(""))
                {
                    phone3Label = getString(R.string.Contact_1578643715_5d256731ab_phone3_label);

                    phoneKey = nextPhoneKey(phoneKey);
                    phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

                    addContactIntent.putExtra(phoneKey, phone3);

                    int phone3Type = phoneTypeCode(phone3Label);

                    if (phone3Type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) addContactIntent.putExtra(phoneTypeKey, phone3Type);
                    else addContactIntent.putExtra(phoneTypeKey, phone3Label);

                    phoneCount++;
                }

                // phone4 is added only while a slot is free, taking the next one; with phones one
                // and three set the count is 2 and phone4 becomes TERTIARY_PHONE, while with three
                // numbers already placed phone4 is left out.
                if (phoneCount < 3)
                {
                    String phone4 = getString(R.string.Contact_1578643715_5d256731ab_phone4);
                    if (!phone4.equals(""))
                    {
                        phone4Label = getString(R.string.Contact_1578643715_5d256731ab_phone4_label);

                        phoneKey = nextPhoneKey(phoneKey);
                        phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

                        addContactIntent.putExtra(phoneKey, phone4);

                        int phone4Type = phoneTypeCode(phone4Label);

                        if (phone4Type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) addContactIntent.putExtra(phoneTypeKey, phone4Type);
                        else addContactIntent.putExtra(phoneTypeKey, phone4Label);
                    }
                }

                String email = getString(R.string.Contact_1578643715_5d256731ab_email);
                if (!email.equals(""))
                {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                    // The email is always stored with the work type.
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                }

                String address = getString(R.string.Contact_1578643715_5d256731ab_address_text);
                if (!address.equals(""))
                {
                    // The postal extra takes plain text, so the HTML address is converted to a
                    // string first and always typed as work.
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(address).toString());
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
                }

                try
                {
                    // Without a contacts app to take the insert intent, the catch below shows a
                    // toast instead.
                    startActivity(addContactIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
                }

                // Returning true marks the item as handled; any other id falls through to the base
                // class.
                return true;

            default:

                break;
        }

        return super.onOptionsItemSelected(menuItem);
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
    }
}
