/*
 * WeatherEventListener extends it, so the lock screen reaches its pages through this narrower
 * type.
 */
package com.talletra.weather.free.app.weather;

/**
 * What the lock-screen pages ask of the lock screen: close it (unlock) and keep the pager from
 * taking a drag that the unlock bar handles.
 */
public interface UnlockCallback {

    void closeLockScreen();

    void disallowPagerIntercept();
}
