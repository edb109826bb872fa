/*
 * Runs as an IntentService that, when started with an HOUR_OF_DAY extra matching the current hour,
 * posts a weather notification for the user's chosen location. onHandleIntent checks the hour and
 * calls fetchWeather. fetchWeather picks the address, shows a notification from stored weather
 * data straight away, and requests fresh data only when the stored copy is at least fifteen
 * minutes old. The WeatherListener callback onSuccess parses the new body, posts the notification
 * again and saves the data back. The address, weather and locationName fields carry state from
 * fetchWeather to showNotification and onSuccess.
 */
package com.talletra.weather.free.app.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.Currently;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.network.WeatherRequester;
import com.talletra.weather.free.app.network.WeatherListener;
import com.talletra.weather.free.app.network.RequestType;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Set by fetchWeather and read later by onSuccess to save fresh data under the same
     * coordinates; fetchWeather resets it to null first, so an address from an earlier intent is
     * not reused.
     */
    private Address address = new Address();
    private WeatherEntity weather;
    private String locationName;

    public AlarmService() {
        super("AlarmService");
    }

    /**
     * Fetches the weather and shows the notification when the alarm for the given
     * hour of day fires within the first five minutes of that hour.
     *
     * @param intent carries the alarm's HOUR_OF_DAY extra
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with no extras or without the HOUR_OF_DAY key are ignored.
        if (intent == null) return;
        if (intent.getExtras() == null) {
            return;
        }
        if (!intent.getExtras().containsKey("HOUR_OF_DAY")) {
            return;
        }

        int hour = intent.getExtras().getInt("HOUR_OF_DAY");
        int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
        DebugLog.loge("hour: " + hour);
        DebugLog.loge("currentHour: " + currentHour);
        DebugLog.loge("currentMinutes: " + currentMinutes);

        // Fetches only during minutes 0 through 5 of the requested hour. For hour 7, a delivery at
        // 07:04 fetches, while one delayed to 07:06 or 08:02 does nothing. currentHour comes from
        // the 24-hour HH pattern, so only an hour from 0 to 23 can ever match.
        if (hour == currentHour && currentMinutes <= 5) fetchWeather();

    }


    private void showNotification() {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Returns without posting when no weather is loaded, leaving any earlier notification in
        // place.
        if (weather == null) return;
        Currently currently = weather.getCurrently();

        //format temperature 
        String temStrC = Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "\u00b0C ("
                + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
        // The Fahrenheit setting is stored as a string, and Boolean.parseBoolean treats anything
        // other than "true" (ignoring case) as false, so a missing value yields the Celsius text.
        // Because the Celsius text goes through toCelsius, currently.getTemperature() is treated
        // as Fahrenheit.
        String temperatureText = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this)) ?
                Math.round(currently.getTemperature()) + "\u00b0F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")" : temStrC;

        int iconId = WeatherUtils.getIconResource(currently.getIcon());
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1100 makes each post replace the previous weather notification, and
        // fetchWeather cancels the same id when no address is known. FLAG_CANCEL_CURRENT replaces
        // any earlier PendingIntent with request code 0, so the tap target is rebuilt each time.
        notificationManager.notify(1100, new NotificationCompat.Builder(this)
                .setContentIntent(PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentTitle(locationName)
                .setContentText(temperatureText)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(iconId)
                .build());
    }

    private void fetchWeather() {

        // With device location on, the address comes from the object saved under
        // KEY_OBJECT_ADDRESS; otherwise the first entry of the saved address list is used.
        boolean useDeviceLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        address = null;
        if (useDeviceLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0)
                address = Preference.getAddressList(this).get(0);
        }
        // With no address at all the existing notification is removed, but an address that lacks
        // geometry or a location returns below without cancelling it.
        if(address == null){
            NotificationManagerCompat.from(this).cancel(1100);
        }
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {

            return;
        }
        locationName = address.getFormatted_address();
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        weather = ApplicationModules.getInstants().getWeatherData(this, lat, lng);
        // Posts the stored data before any network request, so a notification appears whenever
        // stored data exists, whatever happens to the refresh.
        showNotification();
        //check if data is out of date
        if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
            // Stored data younger than 900000 ms, or fifteen minutes, is kept. Data updated ten
            // minutes ago (600000 ms) is only logged here, while data from twenty minutes ago, or
            // no stored data at all, leads to a new request.
            DebugLog.loge("\nUse data in DB" +
                    " - "
                    + "Data updated: "
                    + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));

        } else {
            if (!WeatherUtils.isNetworkConnected(this)) {
                return;
            }
            long time = 0;

            // NOTIFI_WEATHER marks this request so onSuccess handles its response; the result
            // arrives later through this service's WeatherListener methods.
            new WeatherRequester(RequestType.NOTIFI_WEATHER, this).getWeatherData(lat, lng, time);
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String followTag) {
        // Only NOTIFI_WEATHER responses are handled here. If parsing yields null, showNotification
        // returns early and nothing is saved.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            weather = WeatherUtils.parseWeatherEntity(response);

            showNotification();
            if (weather != null) {
                //update time
                weather.setUpdatedTime(System.currentTimeMillis());
                // The new data carries the current time, so a fetchWeather within the next fifteen
                // minutes reads it from storage instead of the network. It is saved under the same
                // coordinates fetchWeather used, written as strings.
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    String latitude = String.valueOf(address.getGeometry().getLocation().getLat());
                    String longitude = String.valueOf(address.getGeometry().getLocation().getLng());
                    ApplicationModules.getInstants().saveWeatherData(this, latitude, longitude, weather);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMsg) {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }
}
