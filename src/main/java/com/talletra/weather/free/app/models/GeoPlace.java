/*
 * Serializable place whose coordinates are kept as strings defaulting to "0", alongside full and
 * short address names.
 */
package com.talletra.weather.free.app.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {
    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";
}
