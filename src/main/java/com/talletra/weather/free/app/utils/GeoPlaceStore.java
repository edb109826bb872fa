/*
 * Saves places and other location data into shared preferences through PreferenceHelper. Places
 * are keyed by their coordinate texts, so a lookup must use exactly the texts the save put in the
 * key.
 */
package com.talletra.weather.free.app.utils;

import android.content.Context;

import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.GeoPlace;

/**
 * Remembered places by their coordinate texts, the country of the IP location, and the famous
 * cities list (JSON, read back by ApplicationModules.getFamousCities).
 */
public class GeoPlaceStore {

    public static final String KEY_FAMOUS_CITIES = "KEY_FAMOUS_CITIES";

    public static void saveGeoPlace(Context context, GeoPlace place) {
        // The key joins the place's latitude and longitude as they turn into text, such as
        // "KEY_GEO_PLACE_10.5,20.25".
        PreferenceHelper.saveObjectSPR(place, "KEY_GEO_PLACE_" + place.latitude + "," + place.longitude, context);
    }

    /** Null when no place was saved under these coordinate texts. */
    public static GeoPlace getGeoPlace(Context context, String lat, String lng) {
        // A lookup with "10.50" instead of "10.5" builds a different key and finds nothing.
        return (GeoPlace) PreferenceHelper.getObjectSPR("KEY_GEO_PLACE_" + lat + "," + lng, GeoPlace.class, context);
    }

    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }

    public static void saveFamousCities(Context context, String json) {
        // Stored as the raw JSON text under the public key, so the reader can use the same
        // constant.
        PreferenceHelper.saveStringSPR(KEY_FAMOUS_CITIES, json, context);
    }
}
