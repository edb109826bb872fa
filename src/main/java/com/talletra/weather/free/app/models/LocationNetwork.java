/*
 * Holds the city, country and coordinates of the IP lookup; with only getters and no constructor,
 * fields can be set only through deserialization.
 */
package com.talletra.weather.free.app.models;

/**
 * The IP-location answer: city, country and coordinates.
 */
public class LocationNetwork {

    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
