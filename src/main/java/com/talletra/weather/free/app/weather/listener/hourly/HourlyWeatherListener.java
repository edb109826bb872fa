/*
 * Both methods are dispatched from one registry, so a single WeatherAds.TimeFormat.register
 * subscribes to both.
 */
package com.talletra.weather.free.app.weather.listener.hourly;

/**
 * onTimeFormatChanged: the time format changed (WeatherAds.TimeFormat); onClockTick: the clock ticked
 * (WeatherAds.clockUpdater).
 */
public interface HourlyWeatherListener {
    void onTimeFormatChanged();

    void onClockTick();
}
