/*
 * Calls arrive only after registering through WeatherAds.DistanceRefresher.register.
 */
package com.talletra.weather.free.app.weather.listener.daily;

/**
 * Told when the distance and other units change (WeatherAds.DistanceRefresher).
 */
public interface DailyWeatherListener {
    void onDistanceUnitChanged();
}
