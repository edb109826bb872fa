/*
 * Holds per-widget state shared by the widget providers. The lasting part is one shared-preference
 * string holding a JSON object keyed by widget id. Each value carries the chosen address key and
 * list position, and every read or write parses that whole string. The in-memory part is static
 * and lasts only for this process. widgetAddressIds marks which widgets are refreshing which
 * address. pendingAddressIds is checked before a draw requests a refresh, and an address is
 * removed from it when its refresh button is tapped.
 */
package com.talletra.weather.free.app.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateStore {
    /**
     * Store app widget map id
     * - store bitmap
     */
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the address key being refreshed. "" means the widget is not refreshing.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();
    public static List<String> pendingAddressIds = new ArrayList<>();

    /**
     * True only for a widget id with a non-empty entry. An absent id and an id reset to "" both
     * read as not refreshing.
     */
    public static boolean isWidgetRefreshing(int widgetAppId) {
        return widgetAddressIds.containsKey(widgetAppId) && !widgetAddressIds.get(widgetAppId).isEmpty();
    }

    /**
     * Every widget refreshing this address is reset. Returns whether one matched.
     */
    public static boolean clearWidgetByAddressId(String addressId) {
        boolean matched = false;
        // Values are replaced with put while iterating keySet. Replacing the value of an existing
        // key leaves the HashMap's structure unchanged, so the iteration goes on normally.
        for (Integer widgetId : widgetAddressIds.keySet()) {
            if (widgetAddressIds.get(widgetId).equals(addressId)) {
                widgetAddressIds.put(widgetId, "");
                matched = true;
            }
        }
        return matched;
    }

    public static void setWidgetAddressId(int widgetAppId, String addressId) {
        widgetAddressIds.put(widgetAppId, addressId);
    }

    /**
     * Kept while any provider still has widgets: they share this state.
     */
    public static void clearWidgetState(Context context) {
        try {
            // All four provider classes are checked, this one included. For example, removing the
            // last widget of one provider keeps everything while another provider still shows a
            // widget.
            if (hasWidgets(context, WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class, KWidgetProvider.class))
                return;
            // An empty string makes later reads fall back to "{}", so every widget then reads
            // position -1 and address "".
            SharedPreference.setString(context, "com.talletra.weather.free.app.WIDGET_APP_IDS", "");
            bitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception e) {
        }
    }

    public static boolean hasWidgets(Context context, Class<?>... providers) {
        for (Class<?> provider : providers) {
            if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider)).length > 0)
                return true;
        }
        return false;
    }

    /**
     * Reads the whole JSON, replaces this widget's entry with a new object and writes everything
     * back. If the stored string fails to parse, the exception is swallowed and nothing is
     * written.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int index) {
        try {
            String LIST_APP_IDS = SharedPreference.getString(context, "com.talletra.weather.free.app.WIDGET_APP_IDS", "");
            if (LIST_APP_IDS.isEmpty()) {
                LIST_APP_IDS = "{}";
            }
            JSONObject json = new JSONObject(LIST_APP_IDS);

            JSONObject address = new JSONObject();
            address.put("address_id", addressId);
            address.put("address_position", index);

            // update address into JSONObject
            json.put("" + appWidgetId, address);
            SharedPreference.setString(context, "com.talletra.weather.free.app.WIDGET_APP_IDS", json.toString());

        } catch (Exception e) {
        }
    }

    public static String getWidgetAddressId(Context context, int appWidgetId) {
        try {
            String LIST_APP_IDS = SharedPreference.getString(context, "com.talletra.weather.free.app.WIDGET_APP_IDS", "");
            if (LIST_APP_IDS.isEmpty()) {
                LIST_APP_IDS = "{}";
            }
            JSONObject json = new JSONObject(LIST_APP_IDS);
            // A widget with no entry throws here, and the method returns "".
            JSONObject data = json.getJSONObject("" + appWidgetId);
            return data.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        try {
            String LIST_APP_IDS = SharedPreference.getString(context, "com.talletra.weather.free.app.WIDGET_APP_IDS", "");
            if (LIST_APP_IDS.isEmpty()) {
                LIST_APP_IDS = "{}";
            }
            JSONObject json = new JSONObject(LIST_APP_IDS);
            // A widget with no entry throws here, and the method returns -1.
            // WidgetAddressNavigator treats -1 as no stored position.
            JSONObject data = json.getJSONObject("" + appWidgetId);
            return data.getInt("address_position");
        } catch (Exception e) {

        }
        return -1;
    }

}
