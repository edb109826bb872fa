/*
 * Pairs a minimum and a maximum temperature, which the constructor receives as min and max.
 */
package com.talletra.weather.free.app.models.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int min, int max) {
        this.minTemperature = min;
        this.maxTemperature = max;
    }
}
