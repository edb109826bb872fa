/*
 * Builds the server addresses for forecasts, location, geocoding, search and radar. Each call
 * reads the base address from the resources again, and coordinates are joined in as Java double
 * texts.
 */
package com.talletra.weather.free.app.network;

import android.net.Uri;

import com.talletra.weather.free.app.R;

/**
 * The server addresses, built on the base address in the string resource server_base_url.
 */
public class UrlBuilder {

    /**
     * Resolved on every call through BaseApplication, so this class keeps no state.
     */
    private static String base() {
        return BaseApplication.getInstance().getString(R.string.server_base_url);
    }

    public static String weatherUrl(double lat, double lng) {
        // For lat 51.5 and lng -0.12 the path ends "forecast/51.5,-0.12".
        return base() + "forecast/" + lat + "," + lng;
    }

    /** One local day of hours around time (Unix seconds). */
    public static String hourlyWeatherUrl(double lat, double lng, long time) {
        return base() + "forecast/" + lat + "," + lng + "," + time;
    }

    public static String apiKeyUrl() {
        return base() + "apikey";
    }

    public static String locationUrl(String apiKey) {
        // Only the key and the search text are URI-encoded; the other parameters go in as they
        // stand.
        return base() + "iplocation?key=" + Uri.encode(apiKey);
    }

    public static String getAddressUrl(double lat, double lng) {
        return base() + "geocode?latlng=" + lat + "," + lng;
    }

    public static String searchUrl(String text) {
        return base() + "search?q=" + Uri.encode(text);
    }

    public static String radarUrl(String layer, double lat, double lng, String temperatureUnit, String windUnit,
                                  int width, int height) {
        // The layer and the unit texts are joined in as given, so callers pass texts that can
        // stand in a query.
        return base() + "radar?layer=" + layer + "&lat=" + lat + "&lon=" + lng + "&temp=" + temperatureUnit
                + "&wind=" + windUnit + "&width=" + width + "&height=" + height;
    }
}
