/*
 * Holds one weather reading as deserialized fields with getters only. DataHour and DataDay extend
 * it, so current, hourly and daily points share these fields and the code that reads them.
 */
package com.talletra.weather.free.app.models.weather;

import java.io.Serializable;

/**
 * One data point: time in Unix seconds, °F, mph, inches, hPa, fractions 0..1.
 */
public class Currently implements Serializable {

    /**
     * Gson matches fields to JSON keys by name, so renaming a field leaves it at its default (0 or
     * null).
     */
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double cloudCover;
    private double windSpeed;
    /**
     * Whole degrees; WeatherUtils.getWindDirection and getWindBearingText turn it into a compass
     * point or a degree text.
     */
    private int windBearing;
    private double pressure;
    private double precipIntensity;
    private double precipProbability;
    /**
     * May be null when the JSON has no such key; callers test it before use.
     */
    private String precipType;
    private int uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public int getWindBearing() {
        return windBearing;
    }

    public double getPressure() {
        return pressure;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public int getUvIndex() {
        return uvIndex;
    }
}
