/*
 * Finds the device's current position once through Google Play services' fused location API,
 * resolves it to an address and stores it for the rest of the app. Each start command or GPS
 * provider change reconnects the API client, and onConnected asks for a single high-accuracy fix.
 * onLocationChanged keeps that fix in the shared location field and starts
 * FetchAddressIntentService, whose answer comes back through LocationResultReceiver. When that
 * answer has an error code or an empty address, a web request through VolleyRequests runs instead
 * and is handled in onSuccess and onError. A saved address is followed by the
 * "com.example.weather.location.service" broadcast and a widget and notification refresh.
 */
package com.talletra.weather.free.app.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talletra.weather.free.app.utils.GeoPlaceStore;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.GeoPlace;
import com.talletra.weather.free.app.models.address.AddressLocation;
import com.talletra.weather.free.app.models.address.Components;
import com.talletra.weather.free.app.models.address.CurrentLocation;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.location.Geometry;
import com.talletra.weather.free.app.network.UrlBuilder;
import com.talletra.weather.free.app.network.WeatherListener;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.VolleyRequests;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends Service implements Response.ErrorListener,
        WeatherListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationSource.OnLocationChangedListener {
    /**
     * Set to this service in onCreate; onConnected returns early while it is still null.
     */
    private Context context;

    /**
     * Latest fix, read by the address receiver, onSuccess and startFetchAddressService, so those
     * paths do nothing or fail quietly until a first fix arrives.
     */
    protected Location location;
    private GoogleApiClient googleApiClient;
    private LocationResultReceiver addressResultReceiver;
    /**
     * True from requestAddressLookup until LocationResultReceiver gets any result, so a lookup cut
     * short is started again on the next onConnected.
     */
    protected boolean addressRequestPending = false;

    /**
     * Receives the reply from FetchAddressIntentService; the address text arrives under
     * "com.talletra.weather.free.app.RESULT_DATA_KEY".
     */
    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared for every result code, success or not, so onConnected will not repeat a
            // lookup that has already answered.
            addressRequestPending = false;
            String address = resultData.getString("com.talletra.weather.free.app.RESULT_DATA_KEY");

            // Without a fix the result is dropped, because the saved Address and the fallback
            // request both need the coordinates.
            if (LocationService.this.location != null) {
                if (resultCode == 0) {
                    if (address != null && !address.isEmpty()) {
                        Address add = new Address();
                        add.setFormatted_address(address);
                        // The coordinates come from the service's current fix, not from the result
                        // bundle.
                        add.setGeometry(new Geometry(new com.talletra.weather.free.app.models.location.Location(LocationService.this.location.getLatitude(), LocationService.this.location.getLongitude())));
                        PreferenceHelper.saveObjectSPR(add, "KEY_OBJECT_ADDRESS", context);
                        Intent intent = new Intent("com.example.weather.location.service");
                        sendBroadcast(intent);
                        refreshWidgetsAndNotification();
                    } else {
                        // Code 0 with a missing or empty address falls back to the web address
                        // request for the same coordinates.
                        fetchAddressFromLatLng(LocationService.this.location.getLatitude(), LocationService.this.location.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + address);
                    // Any other result code is logged and takes the same web fallback.
                    fetchAddressFromLatLng(LocationService.this.location.getLatitude(), LocationService.this.location.getLongitude());
                }
            }
        }
    }

    /**
     * Runs on location provider changes: with GPS on it reconnects for a fresh fix, otherwise it
     * repeats the address lookup for the last known fix, if there is one.
     */
    BroadcastReceiver providerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsProviderEnabled()) {
                requestLocationUpdates();
            } else {
                refreshFromLastLocation();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;
        // The Handler binds to the thread running onCreate, which for a service is the main
        // thread, so onReceiveResult runs there.
        addressResultReceiver = new LocationResultReceiver(new Handler());

        buildGoogleApiClient();

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(providerChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }
    /**
     * Builds the client only when Play services report SUCCESS; otherwise googleApiClient stays
     * null and requestLocationUpdates does nothing. An exception here still sends the location
     * broadcast so listeners are not left waiting.
     */
    protected synchronized void buildGoogleApiClient() {
        try{
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    ==ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        }catch (Exception e){
            sendBroadcast(new Intent("com.example.weather.location.service"));
        }

    }

    private void requestLocationUpdates() {
        // Disconnecting first makes connect() produce a new onConnected, which is where the
        // single-update request is made.
        disconnectGoogleApiClient();
        if (googleApiClient == null) {
            buildGoogleApiClient();
        }
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    private void disconnectGoogleApiClient() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestLocationUpdates();
        // Returns the framework default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerChangeReceiver);
        disconnectGoogleApiClient();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if(context == null) return;
        try {
            // Both fine and coarse location must be granted; with either missing no fix is
            // requested.
            if (hasLocationPermission(context)) {
                // Ten-second interval, one-second fastest interval and setNumUpdates(1), so each
                // connection yields at most one onLocationChanged call.
                LocationRequest request = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(10 * 1000)
                        .setFastestInterval(1 * 1000).setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            // Resume an address lookup that was still pending
            if (addressRequestPending) {
                requestAddressLookup();
            }
        }catch (Exception e){}
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int hasFineLocationPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (hasFineLocationPermissions != PackageManager.PERMISSION_GRANTED ||
                hasCoarseLocationPermissions != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects on suspension; the client is non-null here because only it calls back into
        // this service.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectGoogleApiClient();
        // Tells listeners the location flow ended so they do not wait.
        sendBroadcast(new Intent("com.example.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            this.location = location;
            // Each non-null fix replaces the stored one and starts a new address lookup.
            requestAddressLookup();
        }
    }

    private void refreshFromLastLocation() {
        // With no fix yet nothing happens.
        if(location != null) {
            requestAddressLookup();
        }
    }

    public boolean isGpsProviderEnabled() {
        boolean gpsStatus = false;
        try{
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e){}
        return  gpsStatus;
    }

    private void fetchAddressFromLatLng(double lat, double lng) {
        try {
            // Offline, no request is made and no broadcast is sent.
            if (WeatherUtils.isNetworkConnected(this)) {
                new VolleyRequests().requestGetWithListener(UrlBuilder.getAddressUrl(lat, lng),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        }catch (Exception e){}

    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Sends the broadcast on network errors too, so waiting screens can update.
        sendLocationBroadcast();
    }

    @Override
    public void onSuccess(RequestType rType, String result, String key) {
        // Only address responses are handled; other request types are ignored.
        if (rType == RequestType.ADDRESS_DETAILS) {
            if (result != null && !result.isEmpty()) {
                // Malformed JSON gives null, which falls through to the bare broadcast below.
                CurrentLocation currentLocation = parseCurrentLocation(result);

                if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                    String longAddressName;
                    String shortAddressName;

                    try {
                        longAddressName = currentLocation.getResults().get(0).getFormatted_address();
                        shortAddressName = formatAddressComponents(currentLocation.getResults().get(0));
                        // When the full-address setting is off, the short "region, country" form
                        // replaces the formatted address.
                        if (!WeatherUtils.useFullAddress(context)) {
                            longAddressName = shortAddressName;
                        }

                        Address add = new Address();
                        // The saved coordinates are those of the current fix, not those returned
                        // by the geocoding response.
                        Geometry c = new Geometry(new com.talletra.weather.free.app.models.location.Location(location.getLatitude(), location.getLongitude()));
                        add.setFormatted_address(longAddressName);
                        add.setGeometry(c);
                        PreferenceHelper.saveObjectSPR(add, "KEY_OBJECT_ADDRESS", context);
                        sendBroadcast(new Intent("com.example.weather.location.service"));

                        refreshWidgetsAndNotification();
                        WeatherUtils.refreshWidgets(context);
                        // Coordinates are stored with at most four decimals, for example 37.774929
                        // becomes "37.7749" and 12.5 stays "12.5".
                        DecimalFormat df = new DecimalFormat("#.####");
                        GeoPlace place = new GeoPlace();
                        place.latitude = df.format(location.getLatitude());
                        place.longitude = df.format(location.getLongitude());
                        place.full_address_name = longAddressName;
                        place.short_address_name = shortAddressName;
                        // Keeps a GeoPlace record with both address forms alongside the Address
                        // saved in preferences.
                        GeoPlaceStore.saveGeoPlace(this, place);
                    }catch (Exception e){
                    }
                } else {
                    // A response with no results still sends the broadcast, but no address is
                    // saved.
                    sendBroadcast(new Intent("com.example.weather.location.service"));
                }
            }
        }
    }

    /**
     * Builds "<administrative_area_level_1>, <country>" in list order. For example, "California"
     * followed by "United States" gives "California, United States"; with only the country
     * present, the result is "United States". A null location gives ""; an exception falls back
     * to the formatted address.
     */
    private String formatAddressComponents(AddressLocation location) {
        if (location == null) return "";
        String address = "";
        try {
            StringBuilder sb = new StringBuilder();
            ArrayList<Components> cList = location.address_components;
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).types.contains("administrative_area_level_1")) {
                    sb.append(cList.get(i).long_name);
                }
                if (cList.get(i).types.contains("country")) {
                    sb.append(sb.length() > 0 ? ", " : "").append(cList.get(i).long_name);
                }
            }

            address = sb.toString().trim();
        }catch (Exception e){
            DebugLog.loge(e);
            address = location.getFormatted_address();
        }
        return address;
    }

    @Override
    public void onError(RequestType rType, int error, String msg) {
        if (rType == RequestType.ADDRESS_DETAILS) {
            // Only address request failures send the broadcast here.
            sendLocationBroadcast();
        }
    }


    private void sendLocationBroadcast() {
        sendBroadcast(new Intent("com.example.weather.location.service"));
    }

    /**
     * Parses in two steps, text to JsonObject and then to CurrentLocation; any parse failure
     * returns null.
     */
    private CurrentLocation parseCurrentLocation(String str) {
        CurrentLocation result = null;

        try {
            Gson gson = new Gson();
            JsonObject jObj = gson.fromJson(str, JsonObject.class);
            result = gson.fromJson(jObj, new TypeToken<CurrentLocation>() {
            }.getType());
        }catch (Exception e){}
        return result;
    }

    /**
     * Marks an address lookup as pending and starts the intent service for fetching an address.
     */
    public void requestAddressLookup() {
        // Set before the intent service starts, so a lookup interrupted before any result is
        // resumed by onConnected.
        addressRequestPending = true;
        startFetchAddressService();
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startFetchAddressService()  {
        // A failure to start is swallowed; the pending flag stays set, so the next onConnected
        // tries again.
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.talletra.weather.free.app.RECEIVER", addressResultReceiver);
            // Sends the current fix, which may be null when called from onConnected before any fix
            // arrived.
            intent.putExtra("com.talletra.weather.free.app.LOCATION_DATA_EXTRA", location);
            context.startService(intent);
        }catch (Exception e){}
    }

    /**
     * The 30-minute notification alarm is scheduled only when the "KEY_NOTIFICATION_ONGOING"
     * preference is true; widgets are refreshed either way.
     */
    public void refreshWidgetsAndNotification() {
        WeatherUtils.refreshWidgets(this);
        boolean ongoingNotification = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (ongoingNotification) {
            scheduleAddressNotification();
        }
    }

    private void scheduleAddressNotification() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for
        // NotificationService, so repeated calls do not stack alarms.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();

        // Every 30 minutes. The first trigger is "now" and wakes the device, and the
        // service is also started directly just below.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTime, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        startService(new Intent(this, NotificationService.class));
    }

}
