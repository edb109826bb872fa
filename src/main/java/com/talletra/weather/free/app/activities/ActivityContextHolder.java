/*
 * Keeps one static reference to the screen most recently created or resumed, so code without its
 * own Context can reach it through getCurrentContext. The WeatherListener and back-press callbacks
 * are forwarded to overridable hooks, so subclasses override onRequestSuccess, onRequestError or
 * onBackRequested rather than the listener methods. The request hooks do nothing by default.
 */
package com.talletra.weather.free.app.activities;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talletra.weather.free.app.base.BaseActivity;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.WeatherListener;

/**
 * Base of the app's main screens: remembers the screen last created or resumed as the current
 * context, relays request results to onRequestSuccess/onRequestError and back presses to
 * onBackRequested.
 */
public abstract class ActivityContextHolder extends BaseActivity implements WeatherListener, Response.ErrorListener {

    private static Context currentContext;

    public static Context getCurrentContext() {
        return currentContext;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so code run during the base class's creation already finds
        // this screen as the current one.
        currentContext = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume, so returning to an older screen makes it current once more.
        currentContext = this;
    }

    @Override
    public void onSuccess(RequestType type, String json, String key) {
        onRequestSuccess(type, json, key);
    }

    @Override
    public void onError(RequestType type, int error, String message) {
        onRequestError(type, error, message);
    }

    public void onRequestSuccess(RequestType type, String response, String key) {
    }

    public void onRequestError(RequestType type, int code, String msg) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    /**
     * onBackPressed always routes here, so the platform back handling is reached only through this
     * call; an override that skips super keeps the screen open.
     */
    public synchronized void onBackRequested() {
        super.onBackPressed();
    }

    public synchronized void onAddressSaved() {
    }
}
