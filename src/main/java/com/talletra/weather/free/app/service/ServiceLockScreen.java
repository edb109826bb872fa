/*
 * Runs while the lock screen is switched on, holding a runtime receiver for screen-on broadcasts
 * that a manifest entry cannot get.
 */
package com.talletra.weather.free.app.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the weather lock screen armed while it is switched on: SCREEN_ON reaches only receivers
 * registered at runtime, so this service registers ReceiverLockScreen for it.
 */
public class ServiceLockScreen extends Service {

    private ReceiverLockScreen screenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound, so there is no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new ReceiverLockScreen();
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
}
