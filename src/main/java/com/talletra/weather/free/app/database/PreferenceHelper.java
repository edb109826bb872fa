/*
 * Wraps the default SharedPreferences with typed getters and setters. Objects go through Gson as
 * JSON strings under the same keys, so reading an object's key with getStringKey yields its JSON
 * text. Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a save already sees the new value.
 */
package com.talletra.weather.free.app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Typed settings in the app's default SharedPreferences; objects are stored as Gson JSON.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Unset flags read false, except the first-launch flag and the current-location switch, which
     * start on: the app finds the device's place from its first start.
     */
    public static boolean getBooleanSPR(String key, Context context) {
        // Reading one of these keys through the three-argument form bypasses the true default.
        return getBooleanSPR(key, context, key.equals("KEY_FIRT_SETTINGS") || key.equals("KEY_CURRENT_LOCATION"));
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Null when the key was never saved. */
    public static String getStringKey(String key, Context context) {
        // A key saved with putInt or putBoolean can't be read here; SharedPreferences throws
        // ClassCastException for the type mismatch.
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** Null when the key was never saved or its JSON doesn't fit the type. */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        if (json == null) {
            return null;
        }
        try {
            // Gson builds the value for the given Type, so generic lists need a TypeToken type,
            // e.g. new TypeToken<ArrayList<Address>>(){}.getType() for a list of addresses.
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            // Any parse failure reads the same as a missing key, so callers only have to handle
            // null.
            return null;
        }
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        // A null value is written as the JSON text "null", which reads back as null.
        saveStringSPR(key, new Gson().toJson(value), context);
    }

    public static String getApiKeyFindLocation(Context context) {
        // Unlike getStringKey, an unset key reads as an empty string here, as it does in
        // getRadarType.
        return prefs(context).getString("KEY_API_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR("KEY_API_FIND_LOCATION", apiKey, context);
    }

    public static String getRadarType(Context context) {
        return prefs(context).getString("KEY_RADAR_TYPE", "");
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }
}
