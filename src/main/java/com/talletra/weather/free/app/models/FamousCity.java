/*
 * Serializable record of a city with address, search, city and country names, coordinates, and a
 * selected flag; strings default to empty, numbers to 0 and the flag to false.
 */
package com.talletra.weather.free.app.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;

    public boolean selected = false;
}
