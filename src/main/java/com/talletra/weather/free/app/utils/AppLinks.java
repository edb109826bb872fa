package com.talletra.weather.free.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talletra.weather.free.app.R;

/**
 * Store and share intents for this app. Ids come from the package name: the pro app replaces
 * ".free" with ".pro", and the developer page searches the package's second part.
 */
public class AppLinks {

    /**
     * The web form of the store address, used only in the share text, which must open anywhere.
     */
    private static final String STORE_WEB = "https://play.google.com/store/";

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, STORE_WEB + "apps/details?id=" + context.getPackageName());
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        // NEW_TASK lets the chooser start from a context that is not an activity, such as a
        // service or the application.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void rateApp(Context context) {
        openStore(context, "details?id=" + context.getPackageName());
    }

    public static void openProVersion(Context context) {
        // Every occurrence of ".free" in the package name becomes ".pro".
        openStore(context, "details?id=" + context.getPackageName().replace(".free", ".pro"));
    }

    public static void openMoreApps(Context context) {
        // Takes the second dot-separated part of the package name as the publisher searched for.
        openStore(context, "search?q=pub:" + context.getPackageName().split("\\.")[1]);
    }

    private static void openStore(Context context, String path) {
        // The market scheme needs a store app to handle it; there is no web fallback here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + path));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
