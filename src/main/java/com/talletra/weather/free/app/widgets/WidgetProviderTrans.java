/*
 * Draws a home-screen widget showing time, date, the selected address and this hour's weather, and
 * handles taps on its next, previous and refresh buttons. onUpdate loads the time-format and
 * temperature-unit settings into fields, then calls updateWidget for each widget id. updateWidget
 * gets the address from WidgetAddressNavigator, reads that address's weather and fills the
 * RemoteViews. Button taps return to this provider as broadcasts whose extra names the action.
 * onReceive then moves the widget's address, or marks it refreshing in WidgetStateStore and starts
 * WidgetService. A draw also starts that service when data is missing or old.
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
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.service.WidgetService;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.utils.DateFormatUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Weather Widget Layout
 */
public class WidgetProviderTrans extends AppWidgetProvider {

    /**
     * Filled by loadSettings before each onUpdate pass. updateWidget and buildEmptyViews read
     * timeFormat and temperatureUnit.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String speedUnit = "Kmh";
    private int addressCount = 0;
    /**
     * Created lazily in both updateWidget and onReceive, since either can be the first to run on
     * this instance.
     */
    private WidgetAddressNavigator addressNavigator;

    /**
     * Builds and pushes the views for one widget id. With no saved addresses, the empty layout is
     * used. Otherwise weather comes from Currently when its hour matches now, else from the hourly
     * entry for this hour. If neither matches, only the time, date and address are set.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (addressNavigator == null) {
            addressNavigator = new WidgetAddressNavigator();
        }

        //get location
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);

        // positionId is 0 when the current-location setting is on and 1 otherwise. It matters only
        // when the widget has no stored position, and selectAddress clamps 1 to 0 for a
        // one-address list.
        Address selectedAddress = addressNavigator.selectAddress(context, isCurrentLocation ? 0 : 1, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        if (selectedAddress == null) {
            views = buildEmptyViews(context, appWidgetId);
        } else {
            boolean scheduleRefresh = false;

            // This id is matched against WidgetStateStore.pendingAddressIds below so a second
            // refresh is not requested for the same address.
            // A current place not yet located has no geometry: it shows as having no data, and the
            // service finds it by IP.
            String addressId = selectedAddress.getGeometry() == null ? "" : WeatherUtils.getLocationKey(selectedAddress.getGeometry().getLocation().getLat(), selectedAddress.getGeometry().getLocation().getLng());
            Object lat = selectedAddress.getGeometry() == null ? null : selectedAddress.getGeometry().getLocation().getLat();
            Object lng = selectedAddress.getGeometry() == null ? null : selectedAddress.getGeometry().getLocation().getLng();

            WeatherEntity weather = addressNavigator.fetchWeather(context, lat, lng);

            String dayOfWeek = DateFormatUtils.formatCurrentDate(context, "EEE");
            String dayMonth = DateFormatUtils.formatDate(context);

            // This is the device offset in milliseconds, including daylight saving. For example,
            // UTC+1 during summer time gives 3600000 + 3600000 = 7200000.
            int timezone = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                timezone = timezone + TimeZone.getDefault().getDSTSavings();
            }

            String timeOfDay = DateFormatUtils.formatCurrentTime(timezone, "HH:mm");

            // update views
            views.setTextViewText(R.id.tv_date_time, (timeFormat.equals("12h") ? DateFormatUtils.formatCurrentTime(timezone, "hh:mm a") : timeOfDay));
            views.setTextViewText(R.id.tv_day_widget, dayOfWeek + " " + dayMonth);
            views.setTextViewText(R.id.tv_address_widget, selectedAddress.getFormatted_address());

            if (weather != null) {
                int offset = 0;

                try {
                    // The offset is read as hours in text form. For example, "5.5" gives 5.5 ×
                    // 3600000 = 19800000 ms. A parse failure leaves 0, and the next step replaces
                    // it with the device offset anyway.
                    offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                // the device time zone always wins
                if (offset != timezone) {
                    offset = timezone;
                }

                String sTime = DateFormatUtils.formatCurrentTime(offset, "HH:mm");
                if (timeFormat.equals("12h")) {
                    sTime = DateFormatUtils.formatCurrentTime(offset, "hh:mm a");
                }

                // The yyMMddHH pattern keeps year, month, day and hour. Two times therefore match
                // only when they fall in the same clock hour of the same day under this offset.
                String timeNow = DateFormatUtils.formatCurrentTime(offset, "yyMMddHH");
                // Weather times are in seconds. Multiplying by 1000L turns them into milliseconds
                // using long arithmetic before formatting.
                String hourlyTime = DateFormatUtils.formatTime(weather.getCurrently().getTime() * 1000L, offset, "yyMMddHH");

                // when weather in hour = data.Currently
                if (hourlyTime != null && timeNow.equals(hourlyTime)) {
                    views.setTextViewText(R.id.tv_address_widget, selectedAddress.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weather.getCurrently().getIcon()));

                    if (temperatureUnit.equals("C")) {
                        // The stored temperature is treated as Fahrenheit. C mode rounds it,
                        // converts it with WeatherUtils.toCelsius and rounds again. F mode shows
                        // the stored value rounded.
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(Math.round(weather.getCurrently().getTemperature()))));
                        // update textview here
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weather.getCurrently().getTemperature()));
                        // update textview here
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                } else {
                    DataHour hourly = null;
                    ArrayList<DataHour> HourlyData = new ArrayList<>();
                    HourlyData = weather.getHourly().getData();
                    boolean foundHour = false;
                    // Scans hourly entries in order for the first whose hour stamp equals now,
                    // skipping null entries. hourly keeps the last entry checked even without a
                    // match, so foundHour, not a null check on hourly, decides whether it is used.
                    for (int index = 0; index < HourlyData.size(); index++) {
                        hourly = HourlyData.get(index);
                        if (hourly == null) continue;
                        hourlyTime = DateFormatUtils.formatTime(hourly.getTime() * 1000L, offset, "yyMMddHH");
                        if (timeNow.equals(hourlyTime)) {
                            foundHour = true;
                            break;
                        }
                    }

                    if (foundHour) {
                        views.setTextViewText(R.id.tv_address_widget, selectedAddress.getFormatted_address());
                        views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hourly.getSummary(), context));

                        views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(hourly.getIcon()));
                        if (temperatureUnit.equals("C")) {
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(Math.round(hourly.getTemperature()))));
                            // update textview here
                            views.setTextViewText(R.id.tv_temperature_type, "O C");
                        } else {
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hourly.getTemperature()));
                            // update textview here
                            views.setTextViewText(R.id.tv_temperature_type, "O F");
                        }

                        views.setImageViewBitmap(R.id.iv_background_widget, null);

                        // refresh data older than 30 minutes
                        if ((System.currentTimeMillis() - (weather.getUpdatedTime())) >= 30 * 60 * 1000) {
                            startRefreshService(context, selectedAddress);
                        }
                    } else if ((System.currentTimeMillis() - (weather.getUpdatedTime())) >= 30 * 60 * 1000) {
                        // No entry for this hour: data that old is fetched again.
                        startRefreshService(context, selectedAddress);
                    }
                }
            } else {
                // show default weather info when data not found
                if (!WidgetStateStore.pendingAddressIds.contains(addressId)) {
                    // request update
                    startRefreshService(context, selectedAddress);
                    // This forces the spinner on below, even though setWidgetAddressId was not
                    // called for this widget.
                    scheduleRefresh = true;
                }

                // These are placeholders for missing data. The address label is also set to "--",
                // overwriting the name set above.
                views.setTextViewText(R.id.tv_address_widget, "--");
                views.setTextViewText(R.id.tv_summary_widget, "--");
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
                views.setImageViewResource(R.id.iv_default_background_widget,
                        WeatherUtils.getBackgroundResource(""));
                views.setTextViewText(R.id.tv_temperature_widget, "");
                views.setTextViewText(R.id.tv_temperature_type, "");
            }

            // Each button gets its own broadcast. buildActionIntent puts the action name and
            // widget id into the action string, so every widget and button gets a separate
            // PendingIntent.
            PendingIntent nextWeatherTypePendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
            PendingIntent previousWeatherTypePendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
            PendingIntent refreshWeatherTypePendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");
            views.setOnClickPendingIntent(R.id.iv_next_widget, nextWeatherTypePendingIntent);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, previousWeatherTypePendingIntent);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshWeatherTypePendingIntent);

            // update refresh button
            DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
            // The spinner shows while WidgetStateStore holds a non-empty address id for this
            // widget, which the refresh tap in onReceive sets.
            if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            if (scheduleRefresh) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent launchSettingsIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's settings PendingIntent
            // separate. All of them use request code 0, so with FLAG_UPDATE_CURRENT matching
            // intents would share one PendingIntent and overwrite its extras.
            launchSettingsIntent.setAction("" + appWidgetId);
            launchSettingsIntent.putExtra("KEY_LOCATION_WIDGET", selectedAddress.getFormatted_address());
            launchSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent launchSettingsPendingIntent = PendingIntent.getActivity(context, 0, launchSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_widget, launchSettingsPendingIntent);
        }

        // This runs for both layouts. The empty layout only sets its day, time and settings tap.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Each setting is stored as a string and read with Boolean.parseBoolean. Only "true", in any
     * case, selects 12h, Fahrenheit or km/h. Any other value gives 24h, Celsius or mph.
     */
    public void loadSettings(Context context){
        //setting by format time
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            // 12h Format
            this.timeFormat = "12h";
        } else {
            // 24h Format
            this.timeFormat = "24h";
        }

        //setting by temperature
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            // F
            this.temperatureUnit = "F";
        } else {
            // C
            this.temperatureUnit = "C";
        }

        // setting by speed
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context))) {
            // Kmh
            this.speedUnit = "Kmh";
        } else {
            // Mph
            this.speedUnit = "Mph";
        }
    }

    /**
     * This layout is used when there are no saved addresses. Its time uses the device clock with
     * no offset, and a tap opens SettingActivity with this widget's id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String day = DateFormatUtils.formatCurrentDate(context, "EEE") + " "
                + DateFormatUtils.formatDate(context);

        // update empty day widget
        views.setTextViewText(R.id.tv_day_widget_empty, day);

        // update empty time widget update here base 12h Or 24h this.timeFormat

        if (timeFormat.equals("12h")) {
            String time_date1 = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            views.setTextViewText(R.id.tv_time_widget_empty, time_date1);
        } else {
            String time_date2 = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            views.setTextViewText(R.id.tv_time_widget_empty, time_date2);
        }

        Intent launchSettingsIntent = new Intent(context, SettingActivity.class);
        launchSettingsIntent.setAction("" + appWidgetId);
        launchSettingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        launchSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent launchSettingsPendingIntent = PendingIntent.getActivity(context, 0, launchSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, launchSettingsPendingIntent);
        return views;
    }

    /**
     * Broadcasts back to this same provider class. onReceive reads the action from the extra; the
     * action string only serves to keep the intents separate.
     */
    private PendingIntent buildActionIntent(Context context, int appWidgetId, String fromWidget) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.talletra.weather.free.appWIDGET_ACTION", fromWidget);
        // Intents that differ only in extras count as equal for PendingIntent, so the action
        // carries both the name and the id, for example "WIDGET_NEXT" + "42".
        intent.setAction(fromWidget + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startRefreshService(Context context, Address selectedAddress) {
        // start refresh service
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        // The whole address entity is sent, so WidgetService also receives an address that has no
        // geometry yet.
        intent.putExtra("ADDRESS_ENTITY", selectedAddress);
        context.startService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            // Runs when the first widget of this provider is added. A failure to start the service
            // is logged and ignored.
            context.startService(new Intent(context, WidgetService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // Runs when the last widget is removed. The stored widget state is cleared before the
            // service is stopped. Both are kept while other widgets still use them.
            WidgetStateStore.clearWidgetState(context);
            // The service is stopped only when no widget of the other provider classes listed is
            // left either.
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)
                    && !WidgetStateStore.hasWidgets(context, WidgetProvider.class, NewWidgetProviderTrans.class, KWidgetProvider.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(context).size();
        // Must run before the loop, since updateWidget reads the time format and temperature unit
        // fields.
        loadSettings(context);
        for (int appWidgetId : appWidgetIds) {
            try {
                // A failure on one widget is logged so the rest still update. That widget keeps
                // its previous views.
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, such as update and disable.
        // Only broadcasts carrying the action extra go on to act below.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extra = intent.getExtras();
        String message = "";
        // Stays -1 if the id extra is absent. getInt falls back to INVALID_APPWIDGET_ID when the
        // key exists but does not hold an int.
        int appWidgetId = -1;
        if (extra.containsKey("com.talletra.weather.free.appWIDGET_ACTION")) {
            message = String.valueOf(extra.getString("com.talletra.weather.free.appWIDGET_ACTION", ""));
        }
        if (extra.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extra.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (!message.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + message);
            if (addressNavigator == null) {
                addressNavigator = new WidgetAddressNavigator();
            }
            if (message.equals("WIDGET_NEXT")) {
                addressNavigator.moveToNextAddress(context, appWidgetId);
            }
            if (message.equals("WIDGET_PREVIOUS")) {
                addressNavigator.moveToPreviousAddress(context, appWidgetId);
            }
            if (message.equals("WIDGET_REFRESH")) {
                // This is the key of the widget's current address, or "" when none is stored.
                // Removing it from pendingAddressIds and recording it with setWidgetAddressId
                // makes the redraw below show the spinner for this widget. That lasts until its
                // entry is reset, as clearWidgetByAddressId does.
                String addressId = WidgetStateStore.getWidgetAddressId(context, appWidgetId);

                if (WidgetStateStore.pendingAddressIds.contains(addressId)) {
                    WidgetStateStore.pendingAddressIds.remove(addressId);
                }
                WidgetStateStore.setWidgetAddressId(appWidgetId, addressId);

                // all widget update as refreshing
                WeatherUtils.refreshWidgets(context);
                // The address is found again by its key. A "" key or a key with no match gives
                // null, and then no service is started.
                Address selectedAddress = findAddressByKey(context, addressId);
                if (selectedAddress != null) {
                    // start refresh service
                    startRefreshService(context, selectedAddress);
                }
            }
        }
    }

    /**
     * Expects the key as two numbers separated by a comma and returns the first saved address
     * whose lat and lng equal them under ==. The key text must therefore parse back to exactly the
     * stored doubles. A bad key, such as "" with no second part, is logged and gives null. An
     * address without geometry throws inside the loop and is skipped.
     */
    public Address findAddressByKey(Context context, String key) {
        try {
            List<Address> array = ApplicationModules.getAddressList(context);
            String lats = key.split("\\,")[0];
            String lngs = key.split("\\,")[1];
            double lat = Double.parseDouble(lats);
            double lng = Double.parseDouble(lngs);
            for (int i = 0; i < array.size(); i++) {
                try {
                    if (array.get(i).getGeometry().getLocation().getLat() == lat
                            && array.get(i).getGeometry().getLocation().getLng() == lng) {
                        return array.get(i);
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
