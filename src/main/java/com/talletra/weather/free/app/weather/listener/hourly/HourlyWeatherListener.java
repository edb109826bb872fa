package com.talletra.weather.free.app.weather.listener.hourly;

/**
 * onRefresh2: the time format changed (WeatherAds.TimeFormat); onEmpty: the clock ticked
 * (WeatherAds.clockUpdater).
 */
public interface HourlyWeatherListener {
    void onRefresh2();

    void onEmpty();
}
