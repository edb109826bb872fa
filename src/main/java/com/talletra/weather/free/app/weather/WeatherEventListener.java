package com.talletra.weather.free.app.weather;

/**
 * Lock-screen events; the lock screen implements it and is handed to its pages as their
 * UnlockCallback.
 */
public interface WeatherEventListener extends UnlockCallback {
}
