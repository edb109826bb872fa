/*
 * Draws a home-screen weather widget for the address each widget shows, and turns taps on its
 * buttons into broadcasts back to this same receiver. onUpdate first loads the unit and clock
 * preferences into fields, then calls updateWidget for each widget id. updateWidget gets the
 * address and its stored weather from WidgetAddressNavigator, fills the RemoteViews from the
 * current conditions or the matching hourly entry, and asks WidgetService for fresh data when none
 * is stored or it is 30 minutes old or more. onReceive handles the next, previous and refresh
 * actions through the navigator and WidgetStateStore.
 */
package com.talletra.weather.free.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.activities.SettingActivity;
import com.talletra.weather.free.app.utils.DateFormatUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * "C" or "F" after loadPreferences; any value other than "C" takes the Fahrenheit branch in
     * updateWidget.
     */
    private String temperatureUnit = "C";
    /**
     * "12h" or "24h" after loadPreferences; only "12h" is compared, so any other value gives the
     * "HH:mm" pattern.
     */
    private String timeFormat = "12h";
    private String speedUnit = "Kmh";
    private int addressCount = 0;
    /**
     * Created lazily in both updateWidget and onReceive, whichever runs first on this instance.
     */
    private WidgetAddressNavigator navigator;

    /**
     * Builds one full RemoteViews for the widget and pushes it with a single updateAppWidget call
     * at the end, so every branch below only edits views. It reads timeFormat and temperatureUnit,
     * so loadPreferences has to run first or the field defaults are used.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        if (navigator == null)
            navigator = new WidgetAddressNavigator();

        // The position passed to selectAddress is 0 when KEY_CURRENT_LOCATION is true and 1 when
        // it is false.
        int position = 0;

        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context) == false) {
            position++;
        }

        Address address = navigator.selectAddress(context, position, widgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget);

        // With no address the empty layout replaces the one built above, and none of the button
        // intents below are set.
        if (address == null) {
            views = loadViewEmpty(context, widgetId);
        } else {

            boolean waitingRefresh = false;

            // A current place not yet located has no geometry: it shows as having no data, and the
            // service finds it by IP.
            String id = address.getGeometry() == null ? "" : WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            // A null entity here, whether from a missing geometry or from no stored data, leads to
            // the placeholder branch further down.
            WeatherEntity weatherEntity = address.getGeometry() == null ? null : navigator.fetchWeather(context,
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            String day = DateFormatUtils.formatCurrentDate(context, "EEE") + " " + DateFormatUtils.formatDate(context);

            // Offset from UTC in ms, with DST added while it is in effect: UTC+1 in summer gives
            // 3,600,000 + 3,600,000 = 7,200,000.
            int offSet = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offSet += TimeZone.getDefault().getDSTSavings();
            }
            String time = DateFormatUtils.formatCurrentTime(offSet, "HH:mm");

            if (timeFormat.equals("12h")) {
                time = DateFormatUtils.formatCurrentTime(offSet, "hh:mm a");
            }

            views.setTextViewText(R.id.tv_date_time, time);
            views.setTextViewText(R.id.tv_day_widget, day);

            views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

            views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

            if (weatherEntity != null) {

                String offsetHours = weatherEntity.getOffset();
                int timezone;
                try {
                    // The stored offset is in hours, so "5.5" becomes 5.5 * 3,600,000 = 19,800,000
                    // ms; unparsable text falls back to 0 before the device offset replaces it.
                    timezone = (int) (Float.parseFloat(offsetHours) * 60f * 60f * 1000f);
                } catch (Exception e) {
                    DebugLog.loge(e);
                    timezone = 0;
                }
                // The device offset is always used in the end
                if (timezone != offSet)
                    timezone = offSet;

                time = DateFormatUtils.formatCurrentTime(timezone, "HH:mm");

                if (timeFormat.equals("12h")) {
                    time = DateFormatUtils.formatCurrentTime(timezone, "hh:mm a");
                }

                // Both keys use the "yyMMddHH" pattern, so they match only within the same clock
                // hour at this offset; the stored times are in seconds, hence the factor of 1000.
                String todayDate = DateFormatUtils.formatCurrentTime(timezone, "yyMMddHH");

                // Check whether the current data belongs to this hour
                String date = DateFormatUtils.formatTime(weatherEntity.getCurrently().getTime() * 1000L, timezone, "yyMMddHH");

                // True when the current block is missing or from another hour, which sends the
                // code to search the hourly list instead.
                boolean isNewDate = false;
                if ((date != null) && (todayDate.equals(date))) {
                    isNewDate = false;
                } else
                    isNewDate = true;

                if (!isNewDate) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));
                    views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

                    if (temperatureUnit.equals("C")) {
                        // The stored value is shown as is for Fahrenheit and passed through
                        // toCelsius otherwise, rounded both before and after conversion.
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    views.setImageViewBitmap(R.id.iv_background_widget, null);

                } else {

                    List<DataHour> dataHours = new ArrayList<>();

                    boolean foundHour = false;
                    DataHour dataHour = null;
                    // The first hourly entry in the current hour wins. If none matches, only time,
                    // day, address and the default background are set, and data 30 minutes old
                    // or more is fetched again.
                    for (int i = 0; i < weatherEntity.getHourly().getData().size(); i++) {
                        DataHour hourData = weatherEntity.getHourly().getData().get(i);
                        if (hourData != null) {
                            String d = DateFormatUtils.formatTime(hourData.getTime() * 1000L, timezone, "yyMMddHH");
                            if (todayDate.equals(d)) {
                                dataHour = hourData;
                                foundHour = true;
                                break;
                            }
                        }
                    }

                    if (foundHour) {
                        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

                        // dataHour is non-null here, because foundHour is only set together with
                        // it.
                        views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));

                        views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(dataHour.getIcon()));
                        views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(dataHour.getIcon()));

                        if (temperatureUnit.equals("C")) {
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(Math.round(dataHour.getTemperature()))));
                            views.setTextViewText(R.id.tv_temperature_type, "O C");
                        } else {
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                            views.setTextViewText(R.id.tv_temperature_type, "O F");
                        }

                        views.setImageViewBitmap(R.id.iv_background_widget, null);

                        long currentTime = System.currentTimeMillis();
                        // Elapsed time since the entity's updated time, compared with the
                        // 30-minute threshold below.
                        long changedTime = currentTime - weatherEntity.getUpdatedTime();

                        // 60 * 30 * 1000 = 1,800,000 ms, so stored data at least 30 minutes old
                        // triggers a refresh.
                        if (changedTime >= (60 * 30 * 1000)) {
                            requestRefresh(context, address);
                        }

                    } else if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= (60 * 30 * 1000)) {
                        requestRefresh(context, address);
                    }

                }

            } else {

                // An id already in pendingAddressIds means a refresh is under way, so no second
                // request is sent and no spinner is forced.
                if (!WidgetStateStore.pendingAddressIds.contains(id)) {
                    requestRefresh(context, address);
                    waitingRefresh = true;
                } else {
                    waitingRefresh = false;
                }

                // Placeholders replace the address name too, so a place without data shows "--"
                // rather than its name.
                views.setTextViewText(R.id.tv_address_widget, "--");
                views.setTextViewText(R.id.tv_summary_widget, "--");

                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));

                views.setTextViewText(R.id.tv_temperature_widget, "");
                views.setTextViewText(R.id.tv_temperature_type, "");

            }


            // Set next, previous, refresh action
            PendingIntent pendingNext = createActionIntent(context, widgetId, "WIDGET_NEXT");
            PendingIntent pendingPrevious = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
            PendingIntent pendingRefresh = createActionIntent(context, widgetId, "WIDGET_REFRESH");

            views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);

            // Next and previous are hidden, so only the refresh button is reachable even though
            // all three have intents.
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

            DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(widgetId));
            // set refreshing
            if (WidgetStateStore.isWidgetRefreshing(widgetId)) {

                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

            } else {

                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);

            }

            // A refresh requested during this same call shows the spinner even if the store does
            // not yet mark the widget as refreshing.
            if (waitingRefresh) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent launchIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps PendingIntents apart for different widgets;
            // they share request code 0, and FLAG_UPDATE_CURRENT would otherwise overwrite one
            // widget's extras with another's.
            launchIntent.setAction(String.valueOf(widgetId));
            launchIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        }

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Each setting is stored as a string and read with Boolean.parseBoolean, so null or anything
     * other than "true" (any case) selects 24h, C and Mph.
     */
    public void loadPreferences(Context context) {
        String format = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        if (Boolean.parseBoolean(format))
            timeFormat = "12h";
        else
            timeFormat = "24h";

        format = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        if (Boolean.parseBoolean(format))
            temperatureUnit = "F";
        else
            temperatureUnit = "C";

        format = PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context);
        if (Boolean.parseBoolean(format))
            speedUnit = "Kmh";
        else
            speedUnit = "Mph";
    }

    /**
     * Layout for a widget with no address: only the day, the time and a tap target that opens
     * SettingActivity with the widget id. Unlike updateWidget, it takes the time from UtilsLib on
     * the current millis rather than from a computed offset.
     */
    public RemoteViews loadViewEmpty(Context context, int widgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, DateFormatUtils.formatCurrentDate(context, "EEE") + " " + DateFormatUtils.formatDate(context));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent launchIntent = new Intent(context, SettingActivity.class);
        launchIntent.setAction(String.valueOf(widgetId));
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The widget-id action set above keeps this PendingIntent apart per widget despite the
        // shared request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }

    /**
     * Builds a broadcast to this provider's own class, carrying the widget id and the action name
     * as extras. For widget 12 and "WIDGET_NEXT" the intent action is "WIDGET_NEXT12", which keeps
     * each button's PendingIntent separate; onReceive reads the extra, not the intent action.
     */
    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        Intent launchIntent = new Intent(context, getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        launchIntent.putExtra("com.talletra.weather.free.appWIDGET_ACTION", action);
        launchIntent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the whole Address to WidgetService as an extra, together with the WIDGET_REFRESH
     * marker; the service decides what to fetch.
     */
    public void requestRefresh(Context context, Address address) {
        Intent service = new Intent(context, WidgetService.class);
        service.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        service.putExtra("ADDRESS_ENTITY", address);
        context.startService(service);
    }

    /**
     * Starts WidgetService without extras when this provider is enabled; a failure to start is
     * swallowed so enabling still completes.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent serv = new Intent(context, WidgetService.class);
            context.startService(serv);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisabled(Context context) {

        try {
            // Widget state is cleared before the service is stopped, and any failure is ignored so
            // super.onDisabled still runs. Both are kept while other widgets still use them.
            WidgetStateStore.clearWidgetState(context);
            // Despite its name, this is true only when the service is running and hasWidgets
            // reports none left for any of the four provider classes, which is when it gets
            // stopped.
            boolean serviceRunning = WeatherUtils.isServiceRunning(context, WidgetService.class)
                    && !WidgetStateStore.hasWidgets(context, WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class, KWidgetProvider.class);
            if (serviceRunning) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }

        super.onDisabled(context);
    }

    /**
     * Each widget is updated inside its own try, so an exception for one id is logged and the
     * remaining ids are still drawn.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The list is read again on each update, so addressCount reflects the current saved
        // addresses.
        addressCount = ApplicationModules.getAddressList(context).size();

        loadPreferences(context);

        // Update each of the widgets
        for (int i = 0; i < appWidgetIds.length; ++i) {
            int widgetId = appWidgetIds[i];
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    /**
     * super.onReceive runs first so the standard widget broadcasts still reach onUpdate, onEnabled
     * and onDisabled; only then is the custom action extra checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent != null) {
            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                String action = "";
                // Stays -1 when the broadcast carries no widget id extra.
                int widgetId = -1;

                if (bundle.containsKey("com.talletra.weather.free.appWIDGET_ACTION"))
                    action = String.valueOf(bundle.getString("com.talletra.weather.free.appWIDGET_ACTION", ""));

                if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
                    widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                if (!action.isEmpty()) {

                    DebugLog.loge("[" + widgetId + "]: " + action);
                    if (navigator == null)
                        navigator = new WidgetAddressNavigator();

                    if (action.equals("WIDGET_NEXT")) {
                        // Next and previous only move the navigator's selection for this widget.
                        navigator.moveToNextAddress(context, widgetId);
                    }

                    if (action.equals("WIDGET_PREVIOUS")) {
                        navigator.moveToPreviousAddress(context, widgetId);
                    }

                    if (action.equals("WIDGET_REFRESH")) {
                        // A refresh tap drops the address from pendingAddressIds so it is no
                        // longer treated as in progress. Then all widgets are redrawn, which can
                        // itself request data for an address without weather, and the address
                        // found from its id is sent to the service.
                        String addressId = WidgetStateStore.getWidgetAddressId(context, widgetId);

                        if (WidgetStateStore.pendingAddressIds.contains(addressId)) {
                            WidgetStateStore.pendingAddressIds.remove(addressId);
                        }

                        WidgetStateStore.setWidgetAddressId(widgetId, addressId);
                        WeatherUtils.refreshWidgets(context);
                        Address address = findAddressByCoordinates(context, addressId);
                        if (address != null) {
                            requestRefresh(context, address);
                        }

                    }

                }
            }
        }
    }

    /**
     * Expects an id of the form "lat,lng": "21.02,105.85" gives lat 21.02 and lng 105.85, and the
     * first saved address with exactly equal doubles is returned. A null, malformed or unmatched
     * id gives null, and entries without geometry are skipped by the inner catch.
     */
    public Address findAddressByCoordinates(Context context, String id) {
        try {
            List<Address> listData = ApplicationModules.getAddressList(context);
            // The escaped comma is an ordinary comma in the regex, so this splits on each comma.
            String[] latLngs = id.split("\\,");
            double lat = Double.parseDouble(latLngs[0]);
            double lng = Double.parseDouble(latLngs[1]);

            for (int i = 0; i < listData.size(); i++) {
                try {
                    if ((listData.get(i).getGeometry().getLocation().getLat() == lat)
                            && (listData.get(i).getGeometry().getLocation().getLng() == lng)) {
                        return listData.get(i);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }
}
