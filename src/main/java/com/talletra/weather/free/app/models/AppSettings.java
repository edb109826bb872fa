/*
 * Plain holder for a temperature unit and a wind speed unit, which default to C and Kmh when the
 * no-argument constructor is used.
 */
package com.talletra.weather.free.app.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings() {

    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
