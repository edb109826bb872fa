/*
 * Reads screen size and system bar heights in pixels from the resources.
 */
package com.talletra.weather.free.app.utils;

import android.content.Context;

/**
 * Screen and system bar sizes in pixels.
 */
public class ScreenUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private static int getSystemDimen(Context context, String name) {
        // Looks up the platform's dimension by name in the "android" package; the id is 0 when the
        // system has none.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        // A missing dimension gives 0, so callers can add the value without checking.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
