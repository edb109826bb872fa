/*
 * Calls arrive only after registering through WeatherAds.TemperatureRefresher.register.
 */
package com.talletra.weather.free.app.weather.listener.current;

/**
 * Told when the temperature unit changes (WeatherAds.TemperatureRefresher).
 */
public interface CurrentWeatherListener {
    void onTemperatureUnitChanged();
}
