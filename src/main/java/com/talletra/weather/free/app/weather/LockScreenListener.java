/*
 * One callback carrying the new on/off state and the switch's tag.
 */
package com.talletra.weather.free.app.weather;

/**
 * Told when the weather lock screen is switched on or off; tag names the switch used.
 */
public interface LockScreenListener {
    void onLockStateChanged(boolean on, String tag);
}
