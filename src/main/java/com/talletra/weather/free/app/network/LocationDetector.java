/*
 * Finds the current location over the network in two steps. detectLocation reads a stored API key.
 * If none is stored and none has been fetched yet, requestApiKey downloads one, saves it and calls
 * detectLocation again. Each request is guarded by a 10-second timeout Runnable posted on one
 * Handler, and the result callbacks and the timeouts share volatile done flags, so whichever runs
 * first decides the outcome. Results reach the WeatherListener as CURRENT_LOCATION_IP, and every
 * failure uses code -101.
 */
package com.talletra.weather.free.app.network;

import android.content.Context;
import android.os.Handler;

import com.talletra.weather.free.app.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {

    /**
     * Set when the key fetch starts and never cleared here, so each detector fetches a key at most
     * once; later calls with an empty stored key go straight to the location request.
     */
    private boolean keyRequested = false;
    private WeatherListener listener;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private Handler handler;
    /**
     * Shared by both timeouts: 10000 ms, so a request still pending after 10 seconds is cancelled
     * and reported as an error.
     */
    private static int timeoutMillis = 10000;
    private volatile boolean requesting = false;
    /**
     * The done flags start true so that a timeout firing with nothing in flight does nothing; each
     * request clears its own flag and its callback sets it again.
     */
    private volatile boolean keyRequestDone = true;
    private volatile boolean locationRequestDone = true;

    public LocationDetector(WeatherListener listener) {
        this.listener = listener;
        // The no-argument Handler binds to the Looper of the constructing thread, so the detector
        // must be created on a thread that has one, and both timeouts run there.
        handler = new Handler();
    }

    public boolean isRequesting() {
        return requesting;
    }

    /**
     * Sends the stored key in the location URL under the tag GET_ADDRESS_FROM_NETWORK, which
     * locationTimeout uses to cancel the request.
     */
    public void detectLocation (Context context) {
        if (context == null)
            return;
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        // Only an empty key that has not yet been fetched takes this branch; requestApiKey
        // re-enters this method once it has saved a key.
        if (apiKey.isEmpty() && !keyRequested) {
            requestApiKey(context);
            return;
        }
        DebugLog.logd("getAddressFromNetwork");

        // Marks the request pending before sending, so locationTimeout cancels it if no callback
        // arrives in time.
        locationRequestDone = false;
        requesting = true;
        new VolleyRequests().requestGetWithContext(context, UrlBuilder.locationUrl(apiKey), "GET_ADDRESS_FROM_NETWORK",
                true, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        requesting = false;
                        locationRequestDone = true;
                        // Removing both timeouts keeps a late timeout from reporting a second,
                        // contradicting result after this one.
                        handler.removeCallbacks(locationTimeout);
                        handler.removeCallbacks(keyTimeout);
                        if (success) {
                            DebugLog.logd("response: " + result);
                            // A body counts as a location only if it contains the text
                            // country_code; an empty body or any other text is reported as a
                            // failure.
                            if (result != null && !String.valueOf(result).isEmpty() && String.valueOf(result).contains("country_code"))
                                listener.onSuccess(requestType, String.valueOf(result), "");
                            else {
                                if (listener != null)
                                    listener.onError(requestType, -101, "Detect current location failed.");
                            }
                        } else {
                            if (listener != null)
                                listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                });

        // Replaces any pending timeout, so only this request's timeout runs, 10 seconds after
        // sending.
        try {
            handler.removeCallbacks(locationTimeout);
            handler.removeCallbacks(keyTimeout);
            handler.postDelayed(locationTimeout, timeoutMillis);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches a key under the tag REQUEST_TAG_GET_KEY. On success it saves the key and calls
     * detectLocation again, which now finds a non-empty key and sends the location request.
     */
    private void requestApiKey(final Context context) {
        keyRequested = true;
        keyRequestDone = false;
        requesting = true;
        new VolleyRequests().requestGetWithCallback(UrlBuilder.apiKeyUrl(),
                "REQUEST_TAG_GET_KEY", true, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        keyRequestDone = true;
                        handler.removeCallbacks(locationTimeout);
                        handler.removeCallbacks(keyTimeout);
                        if (success) {
                            String apiKey = String.valueOf(result);
                            DebugLog.logd("apiKey received");
                            // A body that is empty or contains com.android.volley or Exception is
                            // treated as no key and reported as a failure instead of being saved.
                            if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                                if (listener != null) {
                                    requesting = false;
                                    listener.onError(requestType, -101, "Detect current location failed.");
                                }
                            } else {
                                // Writes the key only when it differs from the stored one;
                                // requesting stays true through the retry because detectLocation
                                // sets it again.
                                if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context)))
                                    PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                                //Request address details
                                detectLocation(context);
                            }
                        } else {
                            requesting = false;
                            if (listener != null)
                                listener.onError(requestType, -101, "Detect current location failed.");
                        }

                    }
                });
        // Posts keyTimeout, so if the key callback has not run within 10 seconds the key request
        // is cancelled.
        try {
            handler.removeCallbacks(locationTimeout);
            handler.removeCallbacks(keyTimeout);
            handler.postDelayed(keyTimeout, timeoutMillis);
        } catch (Exception e) {
        }
    }

    /**
     * Runs 10 seconds after a location request. If the callback has not set locationRequestDone,
     * it cancels GET_ADDRESS_FROM_NETWORK requests on the shared queue and reports failure.
     */
    Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            if (!locationRequestDone) {
                DebugLog.loge("Cancel get location from network");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                requesting = false;
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Runs 10 seconds after a key request. If the callback has not set keyRequestDone, it cancels
     * REQUEST_TAG_GET_KEY requests and reports failure.
     */
    Runnable keyTimeout = new Runnable() {
        @Override
        public void run() {
            if (!keyRequestDone) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                requesting = false;
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };
}
