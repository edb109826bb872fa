/*
 * Serializable search hit with address and country names and coordinates, defaulting to empty
 * strings and 0.
 */
package com.talletra.weather.free.app.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
