/*
 * Draws a home-screen weather widget for each widget id. It picks the address a widget shows
 * through WidgetAddressNavigator, reads that address's cached weather, and fills a RemoteViews
 * with time, date, place, summary, icon and temperature, or with an empty layout when no address
 * comes back. onUpdate loads the clock and unit preferences into fields before it calls
 * updateWidget for each id, so those fields must be set before any view is built. Next, previous
 * and refresh taps come back to this provider as broadcasts with an action extra, which onReceive
 * turns into navigator moves or a new WidgetService fetch. WidgetStateStore holds the state shared
 * with other code: per-widget address keys, the set of pending address keys, and the refreshing
 * flag that decides whether the refresh icon or its animation shows.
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

public class NewWidgetProviderTrans extends AppWidgetProvider {

    /**
     * Holds "C" or "F" as set by loadPreferences; the default is only seen if views are built
     * before preferences are loaded.
     */
    private String temperatureUnit = "C";
    /**
     * Holds "12h" or "24h"; every time label in this class checks for "12h" and otherwise uses the
     * 24-hour pattern.
     */
    private String timeFormat = "12h";
    private String distanceUnit = "Kmh";
    private int addressCount = 0;
    /**
     * Created on first use in updateWidget or onReceive, since either can run first on a new
     * provider instance.
     */
    private WidgetAddressNavigator helper;

    /**
     * Every path ends in updateAppWidget, so each call replaces the whole view of one widget.
     */
    public void updateWidget(Context mContext, AppWidgetManager mAppWidgetManager, int widgetId) {

        if (helper == null) helper = new WidgetAddressNavigator();

        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", mContext);

        // 1 when KEY_CURRENT_LOCATION is false, 0 when it is true or unset.
        int startPosition = isCurrentLocation ? 0 : 1;

        // A null address leads to the empty layout at the end of this method.
        Address mAddress = helper.selectAddress(mContext, startPosition, widgetId);

        // Stays empty when the address has no geometry; otherwise it is the key checked against
        // pendingAddressIds.
        String widgetAddress = "";

        // Set only when this call starts a fetch for an address with no cached weather, which
        // forces the refresh animation on further down.
        boolean isRequestingData = false;

        RemoteViews mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.view_widget_new_trans);

        if (mAddress != null) {

            // A current place not yet located has no geometry: it shows as having no data, and the
            // service finds it by IP.
            widgetAddress = mAddress.getGeometry() == null ? "" : WeatherUtils.getLocationKey(mAddress.getGeometry().getLocation().getLat(), mAddress.getGeometry().getLocation().getLng());

            WeatherEntity weatherEntity = mAddress.getGeometry() == null ? null : helper.fetchWeather(mContext, mAddress.getGeometry().getLocation().getLat(), mAddress.getGeometry().getLocation().getLng());

            String day = DateFormatUtils.formatCurrentDate(mContext, "EEE") + " " + DateFormatUtils.formatDate(mContext);

            //First load view for current time


            int currentTimeZone = TimeZone.getDefault().getRawOffset();

            // getRawOffset leaves out daylight saving, so the DST amount is added while it is in
            // effect: a raw 3600000 plus 3600000 gives 7200000 ms, UTC+2.
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                currentTimeZone = currentTimeZone + TimeZone.getDefault().getDSTSavings();

            // The 24-hour pattern is the fallback; the 12-hour pattern replaces it only when
            // timeFormat is "12h".
            String time = DateFormatUtils.formatCurrentTime(currentTimeZone, "HH:mm");
            if (timeFormat.equals("12h")) {
                time = DateFormatUtils.formatCurrentTime(currentTimeZone, "hh:mm a");
            }

            mRemoteViews.setTextViewText(R.id.tv_date_time, time);
            mRemoteViews.setTextViewText(R.id.tv_day_widget, day);
            // Shown for any address; the no-weather branch below overwrites it with "--".
            mRemoteViews.setTextViewText(R.id.tv_address_widget, mAddress.getFormatted_address());

            if (weatherEntity != null) {

                int weatherTimeZone;

                try {
                    // The offset is parsed as a number of hours, so "5.5" gives 5.5 × 3600000 =
                    // 19800000 ms; a null or non-numeric offset throws and falls back to 0.
                    weatherTimeZone = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                    weatherTimeZone = 0;
                }

                // Any offset that differs from the device's is replaced, so from here on
                // weatherTimeZone always equals currentTimeZone.
                if (weatherTimeZone != currentTimeZone) {
                    weatherTimeZone = currentTimeZone;
                }

                time = DateFormatUtils.formatCurrentTime(weatherTimeZone, "HH:mm");
                if (timeFormat.equals("12h")) {
                    time = DateFormatUtils.formatCurrentTime(weatherTimeZone, "hh:mm a");
                }

                // Matching down to the hour means 14:05 and 14:55 on the same day both give the
                // same string and count as the same slot.
                String format = "yyMMddHH";
                String current = DateFormatUtils.formatCurrentTime(weatherTimeZone, format);

                // The entity time is in seconds. As a long, multiplying it by 1000 keeps
                // the millisecond value from overflowing int.
                String dataHoursTime = DateFormatUtils.formatTime(weatherEntity.getCurrently().getTime() * 1000, weatherTimeZone, format);

                // The current block is shown only when its time falls in the present hour;
                // otherwise the hourly list is searched for one that does.
                if (dataHoursTime != null && dataHoursTime != null && current.equals(dataHoursTime)) {
                    //Display current weather

                    mRemoteViews.setTextViewText(R.id.tv_address_widget, mAddress.getFormatted_address());

                    mRemoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), mContext));

                    mRemoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));

                    if (temperatureUnit.equals("C")) {

                        // The source value is treated as Fahrenheit. It is rounded before
                        // conversion and the result rounded again, so 71.6 becomes 72 before
                        // toCelsius runs.
                        mRemoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));

                        mRemoteViews.setTextViewText(R.id.tv_temperature_type, "O C");

                    } else {

                        mRemoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));

                        mRemoteViews.setTextViewText(R.id.tv_temperature_type, "O F");

                    }

                } else {
                    //Find Object to display

                    List<DataHour> list = new ArrayList<>();

                    // Replaces the empty list created above with the entity's own hourly list.
                    list = weatherEntity.getHourly().getData();

                    DataHour dataHour = null;

                    boolean haveData = false;

                    // The loop stops at the first entry in the current hour. If none matches,
                    // dataHour still holds the last element, but haveData stays false and it is
                    // not shown.
                    for (int i = 0; i < list.size(); i++) {
                        dataHour = list.get(i);
                        if (dataHour != null) {

                            // Hourly times are in seconds too and are scaled to milliseconds the
                            // same way as the current block.
                            String dataHoursHour = DateFormatUtils.formatTime(dataHour.getTime() * 1000, weatherTimeZone, format);

                            if (current.equals(dataHoursHour)) {

                                haveData = true;
                                break;

                            }
                        }
                    }

                    // When no entry matches and the data is fresh, summary, icon and temperature
                    // are left unset, so the layout's own values show.
                    if (haveData) {

                        mRemoteViews.setTextViewText(R.id.tv_address_widget, mAddress.getFormatted_address());

                        mRemoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), mContext));

                        mRemoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(dataHour.getIcon()));

                        if (temperatureUnit.equals("C")) {

                            mRemoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(Math.round(dataHour.getTemperature()))));

                            mRemoteViews.setTextViewText(R.id.tv_temperature_type, "O C");

                        } else {

                            mRemoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));

                            mRemoteViews.setTextViewText(R.id.tv_temperature_type, "O F");

                        }

                        long now = System.currentTimeMillis();

                        // Milliseconds since the epoch, compared directly with
                        // System.currentTimeMillis().
                        long updatedTime = weatherEntity.getUpdatedTime();

                        // A refresh is requested only when the cached entity is 30 minutes
                        // (1800000 ms) or older.
                        if (now - updatedTime >= 1800000) {

                            startWidgetService(mContext, mAddress);
                        }

                    } else if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000) {
                        // No entry for this hour: data that old is fetched again.
                        startWidgetService(mContext, mAddress);
                    }

                }

            } else {

                // The service is started only when this key is not already in pendingAddressIds,
                // so repeated updates for the same address ask for one fetch.
                boolean isAddressRefreshing = WidgetStateStore.pendingAddressIds.contains(widgetAddress);

                if (!isAddressRefreshing) {

                    startWidgetService(mContext, mAddress);

                    isRequestingData = true;

                }

                // Placeholders shown until weather for this address is cached.
                mRemoteViews.setTextViewText(R.id.tv_address_widget, "--");
                mRemoteViews.setTextViewText(R.id.tv_summary_widget, "--");
                mRemoteViews.setImageViewResource(R.id.iv_weather_status_widget, (WeatherUtils.getIconResource("")));
                mRemoteViews.setTextViewText(R.id.tv_temperature_widget, "");
                mRemoteViews.setTextViewText(R.id.tv_temperature_type, "");

            }


            //Set onClick Intent for next address
            PendingIntent pendingIntentNext = createActionIntent(mContext, widgetId, "WIDGET_NEXT");
            //Set onClick Intent for previous address
            PendingIntent pendingIntentPrev = createActionIntent(mContext, widgetId, "WIDGET_PREVIOUS");
            //Set onClick Intent for refresh address
            PendingIntent pendingIntentRefresh = createActionIntent(mContext, widgetId, "WIDGET_REFRESH");
            // Each button's PendingIntent carries an action that includes the widget id, so
            // buttons of different widgets do not share one.
            mRemoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrev);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

            // Next and previous get click intents but are hidden, so only refresh and the widget
            // body react to taps.
            mRemoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            mRemoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);

            // The shared refreshing flag decides which of the two refresh views is visible.
            boolean isRefreshing = WidgetStateStore.isWidgetRefreshing(widgetId);
            DebugLog.loge("isWidgetRefreshing: " + isRefreshing);
            if (isRefreshing) {
                mRemoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                mRemoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                mRemoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            //Load animation after addresses data not loaded.
            if (isRequestingData) {

                // Overrides the choice above when this call has just requested data.
                mRemoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                mRemoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

            }

            //Set onClick for Setting Activity

            Intent intent = new Intent(mContext, SettingActivity.class);

            // With request code 0 and FLAG_UPDATE_CURRENT, intents equal under Intent.filterEquals
            // share one PendingIntent; the id as action keeps each widget's settings intent
            // separate.
            intent.setAction(String.valueOf(widgetId));

            // Passes the shown address text to the settings screen.
            intent.putExtra("KEY_LOCATION_WIDGET", mAddress.getFormatted_address());

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            mRemoteViews.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {

            // Replaces the views built above with the layout used when no address is selected.
            mRemoteViews = createEmptyWidgetViews(mContext, widgetId);
        }

        mAppWidgetManager.updateAppWidget(widgetId, mRemoteViews);

    }

    /**
     * Each setting is stored as a string; Boolean.parseBoolean is true only for "true" in any
     * case, so a missing value gives 24h, Celsius and Mph.
     */
    public void loadPreferences(Context mContext) {

        boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", mContext));

        if (is12Hour)
            timeFormat = "12h";
        else
            timeFormat = "24h";

        boolean isTemperatureUnitF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", mContext));

        if (isTemperatureUnitF)
            temperatureUnit = "F";
        else
            temperatureUnit = "C";

        boolean isDistanceUnitKMH = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", mContext));

        if (isDistanceUnitKMH)
            distanceUnit = "Kmh";
        else
            distanceUnit = "Mph";

    }

    /**
     * The time here comes from UtilsLib.getDateTime on the current millis rather than from an
     * explicit offset as in updateWidget.
     */
    public RemoteViews createEmptyWidgetViews(Context mContext, int widgetId) {

        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.view_widget_empty);

        views.setTextViewText(R.id.tv_day_widget_empty, DateFormatUtils.formatCurrentDate(mContext, "EEE") + " " + DateFormatUtils.formatDate(mContext));

        if (timeFormat.equals("12h"))
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        //Open the setting activity
        Intent intent = new Intent(mContext, SettingActivity.class);

        intent.setAction(String.valueOf(widgetId));
        // Lets the settings screen know which widget it is configuring.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Unlike the settings intent in updateWidget, this one does not clear the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;

    }

    //PendingIntent for the next, previous and refresh buttons
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // getClass targets this provider, so the broadcast comes back to onReceive.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.talletra.weather.free.appWIDGET_ACTION", action);
        // For "WIDGET_NEXT" and widget 7 the action is "WIDGET_NEXT7"; the plain name travels in
        // the extra read by onReceive, while this action keeps one PendingIntent per button per
        // widget.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Asks WidgetService to fetch weather for one address; the "WIDGET_REFRESH" extra marks the
     * request as a refresh.
     */
    public void startWidgetService(Context mContext, Address address) {

        Intent intent = new Intent(mContext, WidgetService.class);

        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");

        intent.putExtra("ADDRESS_ENTITY", address);

        mContext.startService(intent);

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Any exception from startService is ignored so enabling the widget still completes.
        try {
            Intent intent = new Intent(context, WidgetService.class);
            context.startService(intent);
        } catch (Exception ex) {
        }

    }

    @Override
    public void onDisabled(Context context) {

        try {
            // Widget state is cleared before the service is stopped. Errors are swallowed so
            // super.onDisabled always runs. Both are kept while other widgets still use them.
            WidgetStateStore.clearWidgetState(context);

            // The service is stopped only while it runs and no widget of the four listed provider
            // classes remains.
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)
                    && !WidgetStateStore.hasWidgets(context, WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class, KWidgetProvider.class)) {

                Intent intent = new Intent(context, WidgetService.class);
                context.stopService(intent);

            }
        } catch (Exception ex) {
        }

        super.onDisabled(context);

    }

    @Override
    public void onUpdate(Context mContext, AppWidgetManager mAppWidgetManager, int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(mContext).size();
        // Loaded once before the loop so all widgets in this batch use the same settings.
        loadPreferences(mContext);
        for (int widgetId : appWidgetIds) {
            // Each widget is updated in its own try, so a failure on one id does not stop the
            // rest.
            try {
                updateWidget(mContext, mAppWidgetManager, widgetId);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
        super.onUpdate(mContext, mAppWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; only intents with the action extra are handled below.
        super.onReceive(context, intent);

        if (intent != null && intent.getExtras() != null) {

            Bundle extras = intent.getExtras();

            String action = "";

            // Stays -1 when the broadcast carries no widget id.
            int widgetId = -1;

            if (extras.containsKey("com.talletra.weather.free.appWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.talletra.weather.free.appWIDGET_ACTION", ""));
            }

            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // Broadcasts without the action extra, such as system updates, stop here.
            if (!action.isEmpty()) {

                DebugLog.loge("[" + widgetId + "]: " + action);

                if (helper == null) helper = new WidgetAddressNavigator();

                if (action.equals("WIDGET_NEXT")) {

                    helper.moveToNextAddress(context, widgetId);
                }

                if (action.equals("WIDGET_PREVIOUS")) {

                    helper.moveToPreviousAddress(context, widgetId);
                }

                if (action.equals("WIDGET_REFRESH")) {

                    String widgetAddress = WidgetStateStore.getWidgetAddressId(context, widgetId);

                    // Dropping the key lets updateWidget start a new fetch for it when no weather
                    // is cached.
                    if (WidgetStateStore.pendingAddressIds.contains(widgetAddress)) {
                        WidgetStateStore.pendingAddressIds.remove(widgetAddress);
                    }

                    WidgetStateStore.setWidgetAddressId(widgetId, widgetAddress);

                    // Widgets are redrawn before the fetch is started, so the views reflect the
                    // cleared pending state first.
                    WeatherUtils.refreshWidgets(context);

                    // The service is started only when the stored key matches a saved address.
                    Address address = findAddress(context, widgetAddress);

                    if (address != null) {
                        startWidgetService(context, address);
                    }
                }

            }

        }

    }

    /**
     * Splits the key on a comma, parses the first two parts as latitude and longitude, and returns
     * the first saved address with exactly equal doubles: "10.5,20.25" matches lat 10.5 and lng
     * 20.25. A malformed key throws and yields null, and addresses without geometry are skipped by
     * the inner catch.
     */
    public Address findAddress(Context mContext, String widgetAddress) {
        try {
            List<Address> address = ApplicationModules.getAddressList(mContext);
            String[] lat_lng = widgetAddress.split("\\,");

            double lat = Double.parseDouble(lat_lng[0]);
            double lng = Double.parseDouble(lat_lng[1]);
            for (int i = 0; i < address.size(); i++) {
                try {
                    if (address.get(i).getGeometry().getLocation().getLat() == lat && address.get(i).getGeometry().getLocation().getLng() == lng) {
                        return address.get(i);
                    }
                } catch (Exception ex) {
                }
            }

        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        return null;
    }


}
