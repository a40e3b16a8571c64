package com.caltavo.weather.forecast.radar.pro.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's store page (pro version prompt, rating) and sharing the app. Callers may pass a
 * service context, so every activity starts in a new task.
 */
public class ProPromptHelper {

    private static final String MARKET_URL = "market://details?id=";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Taken from the pro version prompt: opens the app's store page.
     */
    public static void schedule(Context context) {
        openStorePage(context);
    }

    public static void rateApp(Context context) {
        openStorePage(context);
    }

    public static void shareApp(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, STORE_URL + context.getPackageName());
        Intent chooser = Intent.createChooser(share, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** The store app's page when a store app is there, else the store's web page. */
    private static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + context.getPackageName()));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }
}
