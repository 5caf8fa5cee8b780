/*
 * Builds and starts implicit intents for sharing, dialing, mail, web pages and maps. All but
 * createShareIntent start the activity from the given context at once; createShareIntent returns
 * the intent for the caller to start or wrap.
 */
package com.dratebex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper
{
    /**
     * A text/plain share of the app's name and its package.
     */
    public static Intent createShareIntent(Context context)
    {
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        // The text is the app name followed by a store link built from the running package name.
        intent.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        return intent;
    }

    public static void callPhone(Context context, String number)
    {
        // ACTION_DIAL only opens the dialer with the number filled in; no call is placed, so no
        // call permission is needed.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    public static void sendEmail(Context context, String to, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    /**
     * Throws ActivityNotFoundException when no app can open the URL.
     */
    public static void openUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * coordinates is "latitude,longitude".
     */
    public static void showMapAtCoordinates(Context context, String coordinates, String label)
    {
        // Uri.encode escapes the comma but keeps parentheses: "1.5,2.5" labelled Home gives
        // geo:1.5,2.5?q=1.5%2C2.5(Home).
        showMap(context, "geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + label + ")"));
    }

    public static void showMapAtAddress(Context context, String address, String label)
    {
        // The 0,0 centre with a query asks the map app to search for the address.
        showMap(context, "geo:0,0?q=" + Uri.encode(address + "(" + label + ")"));
    }

    private static void showMap(Context context, String geoUri)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
    }
}
