/*
 * Non-final statics: any code may reassign them at run time, and every later reader sees the new
 * value.
 */
package com.talletra.weather.free.app.weather;

/**
 * Which ad blocks the ad page shows, and the ad unit ids of the home pages.
 */
public class AppConfig {
    public static boolean showAdsTwo = true;
    public static boolean showNativeHome = true;
    public static String nativeAdUnit = "native-home";
    public static String bannerAdUnit = "banner-home";
}
