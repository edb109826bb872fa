/*
 * Tracks whether the lock-screen service runs and starts it, and checks the phone and location
 * permissions the related features need. A single lazily created instance holds no state; every
 * answer comes from the system at call time.
 */
package com.talletra.weather.free.app.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.talletra.weather.free.app.service.ServiceLockScreen;

/**
 * Lock-screen state and the permissions it and the location lookup rest on.
 */
public class LockScreenManager {

    private static LockScreenManager instance;

    /**
     * Synchronized so two threads can't each create an instance on the first call.
     */
    public static synchronized LockScreenManager getInstance() {
        if (instance == null) {
            instance = new LockScreenManager();
        }
        return instance;
    }

    /** True while ServiceLockScreen (which arms the lock screen) runs. */
    public boolean isEnabled(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists all running services the system returns, so the class name is
        // compared against each.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceLockScreen.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void enable(Context context) {
        // Starting again while running does not create a second service; onCreate runs only once
        // per instance.
        context.startService(new Intent(context, ServiceLockScreen.class));
    }

    /** READ_PHONE_STATE, needed for the call state. */
    public boolean hasPhonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /** LocationService needs both location permissions. */
    public boolean shouldStartLocationService(Context context) {
        // Both checks must pass; holding only coarse location returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
