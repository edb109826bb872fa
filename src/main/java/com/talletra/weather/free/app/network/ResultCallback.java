/*
 * Single-method callback through which the request helpers return a success flag and the raw
 * result, which the network classes turn into text with String.valueOf.
 */
package com.talletra.weather.free.app.network;

public interface ResultCallback {
    void onResult(boolean success, Object result);
}
