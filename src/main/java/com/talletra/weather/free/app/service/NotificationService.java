/*
 * Keeps an ongoing notification showing the current temperature, summary, place and time for one
 * saved place. updateWeather picks the place: the stored current-location address when that mode
 * is on, otherwise the first saved address. It then loads cached weather for that place's
 * coordinates and draws the notification from it, and asks for fresh data if the cache is older
 * than 15 minutes and the network is up. onSuccess parses the answer, redraws through
 * updateNotification and saves the result back to the same cache. The address, formattedAddress
 * and weather fields carry state between updateWeather, the network callback and
 * updateNotification.
 */
package com.talletra.weather.free.app.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.Currently;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.network.WeatherListener;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.WeatherRequester;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

/**
 * Handle ongoing temperature notification
 */
public class NotificationService extends IntentService implements Response.ErrorListener, WeatherListener {
    /**
     * Overwritten by each updateWeather call and read again in onSuccess to build the cache key,
     * so it must still hold the place the request was made for.
     */
    private Address address = new Address();
    private String formattedAddress; //Address formatted
    /**
     * The weather last shown; updateNotification reads only this field, so it must be set before
     * each call.
     */
    private WeatherEntity weather; //weather data

    public NotificationService() {
        super("NotificationService");
    }

    /**
     * Each start intent runs one full update; the intent's contents are not read.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        updateWeather();
    }

    /**
     * Load weather data
     */
    public void updateWeather() {
        boolean isUseCurrent = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // The Gson type token lets the preference helper turn the stored JSON back into an
        // Address.
        Type addressType = new TypeToken<Address>() {}.getType();
        // Reset first so that a place from an earlier run is not reused when neither source yields
        // one.
        address = null;
        if (isUseCurrent) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() > 0) {
            address = Preference.getAddressList(this).get(0);
        }

        if (address == null) {
            // 1122 is the same id updateNotification posts under, so with no place the old
            // notification is removed; the check below then fails for the null address and nothing
            // is fetched.
            NotificationManagerCompat.from(this).cancel(1122);
        }

        // An address without geometry or location is skipped entirely: nothing is fetched and the
        // notification is left as it was.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstants().getWeatherData(this, latitude, longitude);
            if (weather != null) {
                // Drawn from cache first, so the notification shows the stored data even if the
                // fetch below fails or never answers.
                updateNotification();
                // 900000 ms is 15 minutes: data saved 10 minutes ago is shown as is and no request
                // goes out, while data 20 minutes old is shown and then refetched.
                if (System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: " +
                            UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }

            // With no network, the stale cached data drawn above stays until a later run.
            if (WeatherUtils.isNetworkConnected(this)) {
                // Update weather information
                new WeatherRequester(RequestType.NOTIFI_TEMP_WEATHER, this).getWeatherData(latitude, longitude, -1);
            }
        }
    }

    /**
     * Update notification icon
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        // The ongoing setting is read on every redraw, so switching it off removes the
        // notification at the next update.
        boolean showOngoing = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!showOngoing) {
            NotificationManagerCompat.from(this).cancel(1122);
        } else if (weather != null) {
            Currently currently = weather.getCurrently();
            String contentInfo;
            int temperature;

            // The setting is stored as a string; parseBoolean gives true only for "true" in any
            // letter case, so any other value, null included, means Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            // The model's temperature is used unconverted for Fahrenheit and passed through
            // toCelsius otherwise, so it is held in Fahrenheit.
            if (isFahrenheit) {
                //use Fahrenheit
                temperature = (int) Math.round(currently.getTemperature());
                contentInfo = temperature + "\u00b0F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
                // Negative readings are moved to icon levels above the positive range: -5°F
                // becomes level 145. The label text was built before this, so it still reads -5.
                if (-130 <= temperature && temperature <= -1) {
                    temperature = 140 - temperature;
                }
            } else {
                //use Celsius
                temperature = (int) Math.round(WeatherUtils.toCelsius(currently.getTemperature()));
                contentInfo = temperature + "\u00b0C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
                // Same remap for Celsius: -5°C becomes level 65; readings of -61 and below keep
                // their negative value.
                if (-60 <= temperature && temperature <= -1) {
                    temperature = 60 - temperature;
                }
            }

            //Create Notification
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With request code 0 and no flags, a later call for the same intent finds and reuses
            // the existing PendingIntent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            Notification.Builder builder = new Notification.Builder(this);
            if (isFahrenheit) {
                // The second argument is the drawable level, which selects the image shown from
                // the temperature icon resource.
                builder.setSmallIcon(R.drawable.temp_image_f, temperature);
            } else {
                builder.setSmallIcon(R.drawable.temp_image_c, temperature);
            }
            builder.setAutoCancel(true);
            builder.setContentIntent(resultPendingIntent);
            builder.setContent(remoteViews);
            builder.setOngoing(true);

            String timeSystem = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            // The 12-hour setting replaces the 24-hour clock text, so 14:05 becomes 02:05 PM.
            if (is12HourFormat()) {
                timeSystem = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            }

            //Update UI for RemoteView
            remoteViews.setTextViewText(R.id.tv_temperature_second, contentInfo);
            remoteViews.setTextViewText(R.id.tv_address_second, formattedAddress);
            // Both image views get the same icon for the current conditions.
            remoteViews.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getIconResource(currently.getIcon()));
            remoteViews.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getIconResource(currently.getIcon()));
            remoteViews.setTextViewText(R.id.tv_time_system, timeSystem);

            Notification notification = builder.build();
            // Added to the built Notification's flags. FLAG_NO_CLEAR keeps clear-all from removing it.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the fixed id 1122 replaces the previous notification instead of adding
            // a second one.
            notificationManager.notify(1122, notification);
        }
    }

    /**
     * 12H mode
     */
    public boolean is12HourFormat() {
        // Stored as a string like the temperature unit; anything but "true" means 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    /**
     * A failed fetch changes nothing, so the notification keeps the cached data drawn in
     * updateWeather; the Volley error below is dropped the same way.
     */
    @Override
    public void onError(RequestType type, int errorCode, String locationKey) {
        //Ignore
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        //Ignore
    }


    /**
     * Get weather data successful
     */
    @Override
    public void onSuccess(RequestType type, String result, String locationKey) {
        // Only the notification request type is handled, as it is the only type this service asks
        // for.
        if (type.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            weather = WeatherUtils.parseWeatherEntity(result);
            // Called before the null check; with null weather updateNotification draws nothing,
            // and the previous notification stays unless the ongoing setting is off.
            updateNotification();
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                // Saved under the address kept from updateWeather, with its coordinates turned
                // into strings for the cache key.
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                    String lng = String.valueOf(address.getGeometry().getLocation().getLng());
                    ApplicationModules.getInstants().saveWeatherData(this, lat, lng, weather);
                }
            }
        }
    }

}
