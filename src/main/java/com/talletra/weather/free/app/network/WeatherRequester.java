/*
 * Fetches weather JSON for a coordinate in two flows. The main forecast goes through
 * getWeatherData or getWeatherDataHalfHourCache, which skip the network when the last update is
 * recent. The hourly forecast goes through getWeatherDataHourly. Each flow has its own busy flag,
 * tag and 10-second timeout Handler. A main request is refused while an hourly request is in
 * flight, and a second hourly request is refused until the first ends. Every outcome reaches the
 * WeatherListener, and each failure or skipped request arrives as onError with code -101 and an
 * empty message.
 */
package com.talletra.weather.free.app.network;

import android.os.Handler;
import android.util.Log;

import com.talletra.weather.free.app.utils.WeatherUtils;
import com.utility.DebugLog;

public class WeatherRequester {

    private WeatherListener listener;
    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;
    /**
     * The two-argument constructor replaces this type, and it is appended to the tag, so
     * requesters of different types use different tags.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    /**
     * Busy flags for the two flows, set before sending and cleared in the callbacks; the timeout
     * runnables read them to decide whether to cancel.
     */
    private boolean requesting = false;
    private boolean hourlyRequesting = false;
    // Volley cancels by the identical tag object, so each requester keeps the tags it sent.
    private String weatherTag;
    private String hourlyTag;

    /**
     * Returned unchanged as the key argument of main-flow successes; it stays empty until
     * setLocationKey is called.
     */
    private String locationKey = "";

    public WeatherRequester(WeatherListener listener) {
        this.listener = listener;
    }

    public WeatherRequester(RequestType type, WeatherListener listener) {
        this.listener = listener;
        this.requestType = type;
    }

    public void setLocationKey(String key) {
        locationKey = key;
    }

    /**
     * Sets the main-flow busy flag directly, which changes whether timeoutRunnable cancels and
     * reports an error.
     */
    public void setRequesting(boolean val) {
        requesting = val;
    }

    /**
     * Requests only when lastUpdate is 0 or negative or at least 15 minutes old. 15 * 60 * 1000 =
     * 900000 ms, so an update 600000 ms (10 minutes) ago is answered with onError and no request.
     */
    public void getWeatherData(double latitude, double longitude, long lastUpdate) {
        DebugLog.loge("getWeatherData");
        if (lastUpdate <= 0 || System.currentTimeMillis() - lastUpdate >= 15 * 60 * 1000) { // cache = 15 mins
            requestWeather(latitude, longitude);
        } else {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " + "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdate, "HH:mm:ss"));
            if (listener != null)
                listener.onError(requestType, -101, "");
        }
    }

    /**
     * Works like getWeatherData with a 30-minute window of 1800000 ms, so an update 20 minutes old
     * still skips the request.
     */
    public void getWeatherDataHalfHourCache(double latitude, double longitude, long lastUpdate) {
        if (lastUpdate <= 0 || System.currentTimeMillis() - lastUpdate >= 30 * 60 * 1000) { // cache = 30 mins
            requestWeather(latitude, longitude);
        } else {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " + "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdate, "HH:mm:ss"));
            if (listener != null)
                listener.onError(requestType, -101, "");
        }
    }

    /**
     * Sends the main forecast request, except while an hourly request is pending, when it reports
     * onError instead.
     */
    private void requestWeather(double latitude, double longitude) {
        if (hourlyRequesting) {
            if (listener != null)
                listener.onError(requestType, -101, "");
            return;
        }

        hourlyRequesting = false;
        requesting = true;
        // Enum toString gives the constant's name, so the default tag is
        // GET_WEATHER_DATAWEATHER_REQUEST, and timeoutRunnable cancels only this type's requests.
        weatherTag = "GET_WEATHER_DATA" + requestType.toString();

        new VolleyRequests().requestGetWithCallback(UrlBuilder.weatherUrl(latitude, longitude),
                weatherTag, true, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        requesting = false;
                        if (success) {

                            String body = String.valueOf(result);

                            // A successful response is accepted only if its body contains both
                            // timezone and hourly; otherwise it is reported as an error.
                            if (body == null || body.isEmpty() || !body.contains("timezone") || !body.contains("hourly") ){
                                if (listener != null) {
                                    listener.onError(requestType, -101, "");
                                }
                                return;
                            }
                            if (listener != null) {
                                listener.onSuccess(requestType, body, locationKey);
                            }
                        } else {
                            if (listener != null)
                                listener.onError(requestType, -101, "");
                        }
                    }
                });

        // The Handler is created lazily on the calling thread's Looper, and removing the pending
        // timeout first restarts the 10-second window for each new request.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000L);
    }

    /**
     * Sends lastUpdate in the URL and returns it as the key string on success, so 0 comes back as
     * "0"; a call made while an hourly request is pending gets onError.
     */
    public void getWeatherDataHourly(double latitude, double longitude, final long lastUpdate) {

        if (hourlyRequesting) {
            if (listener != null)
                listener.onError(hourlyRequestType, -101, "");
            return;
        }

        hourlyRequesting = true;
        hourlyTag = "GET_WEATHER_DATA" + hourlyRequestType.toString();
        new VolleyRequests().requestGetWithCallback(UrlBuilder.hourlyWeatherUrl(latitude, longitude, lastUpdate),
                hourlyTag, true, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        hourlyRequesting = false;
                        if (success) {
                            String body = String.valueOf(result);
                            // Uses the same body check as the main flow: the body must contain
                            // both timezone and hourly.
                            if (body == null || body.isEmpty() || !body.contains("timezone") || !body.contains("hourly") ){
                                if (listener != null) {
                                    listener.onError(hourlyRequestType, -101, "");
                                }
                                return;
                            }
                            if (listener != null) {
                                listener.onSuccess(hourlyRequestType, body, String.valueOf(lastUpdate));
                            }
                        } else {
                            if (listener != null)
                                listener.onError(hourlyRequestType, -101, "");
                        }
                    }
                });

        if (hourlyTimeoutHandler == null) {
            hourlyTimeoutHandler = new Handler();
        }
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, 10000L);
    }

    /**
     * Fires 10 seconds after a main request; if requesting is still true, it cancels requests
     * tagged weatherTag and reports onError.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (requesting) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll(weatherTag);
                if (listener != null) {
                    listener.onError(requestType, -101, "");
                }
            }
        }
    };

    /**
     * Hourly counterpart of timeoutRunnable; it also clears hourlyRequesting, so the next main or
     * hourly request is not refused.
     */
    Runnable hourlyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (hourlyRequesting) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll(hourlyTag);
                hourlyRequesting = false;
                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };
}
