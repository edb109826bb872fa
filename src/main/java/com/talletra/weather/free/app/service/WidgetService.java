/*
 * Keeps home-screen weather widgets up to date. A refresh request names an Address, and
 * refreshWidget then takes one of three paths: it redraws from cached weather less than 30 minutes
 * old, or it fetches new weather for the coordinates. For a current-location address with no
 * coordinates it starts an IP lookup, and the answer is saved and fed back into refreshWidget.
 * Successes, failures and early stops all update WidgetStateStore before widgets are redrawn:
 * per-place state is cleared, and pendingAddressIds marks places still without data.
 * Independently, a 30-minute handler message and the per-minute time tick redraw all widgets.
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
 * Service for Weather widgets
 */
public class WidgetService extends Service implements Handler.Callback, WeatherListener {
    private WeatherRequester weatherRequest;
    private Context context;
    private LocationDetector ipLocator;
    /**
     * Only the last requested key is kept, and onError attributes any weather failure to it.
     */
    private String requestKey = "";

    /**
     * Message id of the periodic (30 minutes) widget refresh.
     */
    private final int refreshWhat = 22;
    /**
     * Created lazily by scheduleRefresh on the thread that first calls it, which is the main
     * thread from onCreate.
     */
    private Handler refreshHandler; //run in 30p

    public void onCreate() {
        super.onCreate();
        this.context = this;
        ipLocator = new LocationDetector(this);
        weatherRequest = new WeatherRequester(this);
        // The first periodic redraw comes 30 minutes after the service is created; handleMessage
        // then schedules each next one.
        scheduleRefresh(1800000L);

        try {
            // The time tick arrives once a minute, so the widget clock is redrawn every minute
            // while the receiver is registered.
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start carrying extras with WIDGET_REFRESH triggers a refresh; a bare start does
        // nothing beyond creating the service.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();
                //Action update weather
                if (bundle.containsKey("WIDGET_REFRESH")) {
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWidget(address);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }

        // The restart mode comes from the base Service implementation.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Refresh widget
            DebugLog.logd("Refresh clock");
            WeatherUtils.refreshWidgets(WidgetService.this.context);
        }
    };

    public void onDestroy() {
        cancelRefresh();
        try {
            unregisterReceiver(timeTickReceiver);
        } catch (Exception ignore) { }
        super.onDestroy();
    }

    /**
     * Start request weather for widgets
     */
    public void refreshWidget(Address address) {
        // With no network or no address the refresh ends at once, so the widget stops waiting.
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            endRefresh(address);
            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());
        boolean isScreenOff = false;
        try {
            // isInteractive is used from Lollipop on and isScreenOn before it; if the check
            // throws, isScreenOff stays false and the refresh goes ahead.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOff = !powerManager.isInteractive();
            } else {
                isScreenOff = !powerManager.isScreenOn();
            }
        } catch (Exception ignore) { }

        //Not update when screen off
        if (isScreenOff) {
            endRefresh(address);
            return;
        }

        // A current-location entry without coordinates cannot be fetched yet; its weather follows
        // from onSuccess once the IP lookup answers.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            //current location from IP
            ipLocator.detectLocation(context);
            // The helper decides whether the device location service also runs alongside the IP
            // lookup.
            if (LockScreenManager.getInstance().shouldStartLocationService(context)) {
                Intent intent = new Intent(context, LocationService.class);
                context.startService(intent);
            }
        } else {
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            // The cache is looked up before the zero check, so both results are ready for the
            // branch below.
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, latitude, longitude);
            // A coordinate of exactly 0 on either axis is treated as unset, and nothing is fetched.
            if (latitude == 0 || longitude == 0) {
                //no thing
                endRefresh(address);
            } else if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 1800000L) {
                //clear widget state
                String id = WeatherUtils.getLocationKey(latitude, longitude);
                // Clearing this place's state lets the delayed redraw show the cached weather;
                // 1800000 ms is 30 minutes, so data saved 20 minutes ago is reused and data 31
                // minutes old is fetched again.
                WidgetStateStore.clearWidgetByAddressId(id);

                // The redraw is posted one second later on this thread's looper, not run inside
                // this call.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        WeatherUtils.refreshWidgets(context);
                    }
                }, 1000);
            } else {
                // Kept for onError, which does not receive the key; for example, 10.5 and 106.7
                // give "10.5,106.7".
                requestKey = latitude + "," + longitude;
                weatherRequest.setLocationKey(requestKey);
                // Fetch new weather data
                weatherRequest.getWeatherDataHalfHourCache(latitude, longitude, 0);
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String result, String locationKey) {
        // A weather answer is saved, its place is cleared from the widget state and the pending
        // set, and widgets are redrawn.
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weather = WeatherUtils.parseWeatherEntity(result);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                // A null key skips saving, but the widget state is still cleared and widgets still
                // redrawn.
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
                // Data has just arrived for this place, so it stops waiting for a refresh tap.
                if (WidgetStateStore.pendingAddressIds.contains(locationKey)) {
                    WidgetStateStore.pendingAddressIds.remove(locationKey);
                }
            }
        } else if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            // A parse failure gives null. The catch below then ends the lookup as failed.
            LocationNetwork locationNetwork = parseLocationNetwork(result);
            Address address = new Address();
            address.isCurrentAddress = true;

            try {
                address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                address.setGeometry(new com.talletra.weather.free.app.models.location.Geometry(
                        new com.talletra.weather.free.app.models.location.Location(
                                locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                // Saved under the same preference key the notification service reads in
                // current-location mode.
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception ignore) {
                // An answer without a place is a failed lookup: asking again would repeat it.
                onError(type, -101, "");
                return;
            }
            // Widgets are redrawn first with the new place name; since the address now has
            // coordinates, refreshWidget then takes the fetch branch.
            WeatherUtils.refreshWidgets(context);

            refreshWidget(address);
        }
    }

    /**
     * Parses in two steps, from text to a JSON tree and from the tree to LocationNetwork; any
     * exception is printed and null is returned.
     */
    private LocationNetwork parseLocationNetwork(String locationIP) {
        LocationNetwork result = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(locationIP, JsonObject.class);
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
            // Looked up under the requested key, so a place that had data earlier keeps showing
            // it.
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, locationKey);
            if (weather == null) {
                //No stored data for this location
                WidgetStateStore.pendingAddressIds.add(locationKey);
            }

            // Unlike a success, a failure redraws at once, without the one-second delay.
            WidgetStateStore.clearWidgetByAddressId(locationKey);
            WeatherUtils.refreshWidgets(context);
        } else if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            // The current place was not found: its widget stops waiting.
            endRefresh(null);
        }
    }

    /**
     * A refresh that stops early ends like a failed fetch: the spinner stops, and a place with no
     * data waits for a refresh tap. Widgets are redrawn only when this changed something, so a
     * redraw that asks again cannot loop.
     */
    private void endRefresh(Address address) {
        // Without an address or geometry the key is "", which is the same key a failed IP lookup
        // uses.
        String key = address == null || address.getGeometry() == null ? "" : WeatherUtils.getLocationKey(
                address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
        boolean changed = WidgetStateStore.clearWidgetByAddressId(key);
        // A place with no cached data is marked pending once; a repeat call finds it already
        // pending, so only clearWidgetByAddressId's result can cause a redraw.
        if (ApplicationModules.getInstants().getWeatherData(context, key) == null && !WidgetStateStore.pendingAddressIds.contains(key)) {
            WidgetStateStore.pendingAddressIds.add(key);
            changed = true;
        }
        if (changed) {
            WeatherUtils.refreshWidgets(context);
        }
    }

    public void scheduleRefresh(long delay) {
        if (refreshHandler == null) {
            // Handler(this) sends its messages to handleMessage below.
            refreshHandler = new Handler(this);
        }
        // Removing any queued refresh first keeps at most one periodic message waiting.
        refreshHandler.removeMessages(refreshWhat);
        Message message = new Message();
        message.what = refreshWhat;

        refreshHandler.sendMessageDelayed(message, delay);
    }

    public void cancelRefresh() {
        // The handler is null only if scheduleRefresh never ran.
        if (refreshHandler != null) {
            refreshHandler.removeMessages(refreshWhat);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only refreshWhat is handled; any other id is ignored.
        switch (msg.what) {
            case refreshWhat:
                WeatherUtils.refreshWidgets(context);
                // The context is set in onCreate, so the chain repeats every 30 minutes until
                // onDestroy cancels it.
                if (context != null) {
                    scheduleRefresh(1800000L);
                }
                break;
        }

        // Returning false passes the message on to the Handler's own handleMessage, which a plain
        // Handler leaves empty.
        return false;
    }

}
