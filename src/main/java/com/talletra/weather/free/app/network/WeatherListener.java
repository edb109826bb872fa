/*
 * Receives finished requests: onSuccess gets the request type, the JSON body and a key string, and
 * onError gets the type, a numeric code and a message.
 */
package com.talletra.weather.free.app.network;

public interface WeatherListener {
    void onSuccess(RequestType type, String json, String key);
    void onError(RequestType type, int error, String message);
}
