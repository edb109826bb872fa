/*
 * Keeps weather widgets current from an Address named in a refresh request, in one of three ways:
 * it redraws from weather cached within 30 minutes, fetches new weather for the coordinates, or
 * runs an IP lookup for a current-location address without coordinates. The results update
 * WidgetStateStore before all widgets are redrawn. Every widget is also redrawn on the per-minute
 * time tick and on a self-renewing 30-minute handler message. A refresh that stops early (no
 * network, no address, screen off or a zero coordinate) returns without touching widget state, and
 * a failed IP lookup leaves the widgets as they are.
 */
package com.talletra.weather.free.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.talletra.weather.free.app.utils.LockScreenManager;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.LocationNetwork;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.network.LocationDetector;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.WeatherListener;
import com.talletra.weather.free.app.network.WeatherRequester;
import com.talletra.weather.free.app.widgets.WidgetStateStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

/**
 * Service for weather widgets
 */
public class WidgetTransService extends Service implements Handler.Callback, WeatherListener {
    private WeatherRequester weatherRequest;
    private Context context;
    private LocationDetector ipLocator;
    /**
     * Holds only the last key asked for; onError uses it in place of the argument it receives.
     */
    private String requestKey = "";

    /**
     * Message id of the periodic (30 minutes) widget refresh.
     */
    private final int refreshWhat = 22;
    /**
     * Built lazily by scheduleRefresh, first from onCreate on the main thread.
     */
    private Handler refreshHandler; //run in 30p

    public void onCreate() {
        super.onCreate();
        this.context = this;
        ipLocator = new LocationDetector(this);
        weatherRequest = new WeatherRequester(this);
        // The first periodic redraw comes 30 minutes after creation.
        scheduleRefresh(1800000L);

        try {
            // Redraws widgets once a minute for the clock; if registration fails, this is logged
            // and the service runs without the tick.
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start whose extras hold WIDGET_REFRESH triggers a weather refresh.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();
                //action manual update weather
                if (bundle.containsKey("WIDGET_REFRESH")) {
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWidget(address);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }

    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Action refresh widget
            DebugLog.logd("Refresh clock");
            WeatherUtils.refreshWidgets(WidgetTransService.this.context);
        }
    };

    public void onDestroy() {
        cancelRefresh();
        try {
            // unregisterReceiver throws for a receiver that was never registered, as happens when
            // registration failed in onCreate, so the exception is dropped.
            unregisterReceiver(timeTickReceiver);
        } catch (Exception ignore) { }
        super.onDestroy();
    }

    /**
     * request weather for widgets
     */
    public void refreshWidget(Address address) {
        // These early returns leave widget state and the pending set as they were.
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());
        boolean isScreenOff = false;
        try {
            // isInteractive is used from Lollipop on and isScreenOn before it; if the check
            // throws, the screen counts as on.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOff = !powerManager.isInteractive();
            } else {
                isScreenOff = !powerManager.isScreenOn();
            }
        } catch (Exception ignore) { }

        //no update when screen off
        if (isScreenOff) {
            return;
        }

        // Without coordinates the weather comes later: onSuccess for the IP lookup saves the place
        // and calls refreshWidget again.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            //get current location from IP
            ipLocator.detectLocation(context);
            // The helper decides whether the device location service also runs.
            if (LockScreenManager.getInstance().shouldStartLocationService(context)) {
                Intent intent = new Intent(context, LocationService.class);
                context.startService(intent);
            }
        } else {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, lat, lng);
            // A coordinate of exactly 0 counts as unset, so nothing is fetched or redrawn.
            if (lat == 0 || lng == 0) {
                //no thing
            } else if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 1800000L) {
                //clear widget state
                String id = WeatherUtils.getLocationKey(lat, lng);
                // Clearing first lets the delayed redraw show the cached data; 1800000 ms is 30
                // minutes, so data 10 minutes old is reused and data 40 minutes old is fetched.
                WidgetStateStore.clearWidgetByAddressId(id);

                // The redraw is posted one second ahead on the calling thread's looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        WeatherUtils.refreshWidgets(context);
                    }
                }, 1000);
            } else {
                // Kept for onError; for example, 48.85 and 2.35 give "48.85,2.35".
                requestKey = lat + "," + lng;
                weatherRequest.setLocationKey(requestKey);
                // Fetch new weather data
                weatherRequest.getWeatherDataHalfHourCache(lat, lng, 0);
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String result, String locationKey) {
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weather = WeatherUtils.parseWeatherEntity(result);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                // With a null key the data is not saved, though the state is still cleared and
                // widgets still redrawn.
                if (locationKey != null) {
                    ApplicationModules.getInstants().saveWeatherData(context, locationKey, weather);
                }

                //refresh widget
                WidgetStateStore.clearWidgetByAddressId(locationKey);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        WeatherUtils.refreshWidgets(context);
                    }
                }, 1000);
                // The place now has data, so it stops waiting for a refresh tap.
                if (WidgetStateStore.pendingAddressIds.contains(locationKey)) {
                    WidgetStateStore.pendingAddressIds.remove(locationKey);
                }
            }
        } else if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            // Parsing fails to null. The catch below then ends the lookup as failed.
            LocationNetwork locationNetwork = parseLocationNetwork(result);
            Address address = new Address();
            address.isCurrentAddress = true;
            try {
                address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                address.setGeometry(new com.talletra.weather.free.app.models.location.Geometry(
                        new com.talletra.weather.free.app.models.location.Location(
                                locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                // Same preference key the notification service reads in current-location mode.
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception e) {
                // An answer without a place is a failed lookup: asking again would repeat it.
                onError(type, -101, "");
                // onError here has no branch for the IP-lookup type, so the lookup simply ends and
                // widget state is left alone.
                return;
            }
            // Redraws with the new place name, then fetches its weather through the coordinate
            // branch of refreshWidget.
            WeatherUtils.refreshWidgets(context);

            refreshWidget(address);
        }
    }

    /**
     * Two-step parse, from text to a JSON tree and then to LocationNetwork; any exception is
     * printed and yields null.
     */
    private LocationNetwork parseLocationNetwork(String locationResult) {
        LocationNetwork result = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(locationResult, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {}.getType();
            result = gson.fromJson(jsonObject, type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public void onError(RequestType type, int errorCode, String locationKey) {
        // The third argument is the requester's message, not a key: the key is the one asked for.
        locationKey = requestKey;
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            // Cached weather under the requested key decides whether the place is marked as still
            // without data.
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, locationKey);
            if (weather == null) {
                //no stored data for this location
                WidgetStateStore.pendingAddressIds.add(locationKey);
            }

            // The state is cleared and widgets are redrawn at once, showing either old data or a
            // waiting place.
            WidgetStateStore.clearWidgetByAddressId(locationKey);
            WeatherUtils.refreshWidgets(context);
        }
    }

    public void scheduleRefresh(long delay) {
        if (refreshHandler == null) {
            // Handler(this) routes its messages to handleMessage.
            refreshHandler = new Handler(this);
        }
        // Any queued refresh is removed first, so only one stays waiting.
        refreshHandler.removeMessages(refreshWhat);
        Message message = new Message();
        message.what = refreshWhat;

        refreshHandler.sendMessageDelayed(message, delay);
    }

    public void cancelRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeMessages(refreshWhat);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case refreshWhat:
                WeatherUtils.refreshWidgets(context);
                // The context is set in onCreate, so the 30-minute chain continues until onDestroy
                // cancels it.
                if (context != null) {
                    scheduleRefresh(1800000L);
                }
                break;
        }
        // Returning false hands the message on to the plain Handler, whose own handleMessage does
        // nothing.
        return false;
    }

}
