/*
 * Serializable address that carries a formatted text, a Geometry, country and city strings, an id,
 * and the isAdView and isCurrentAddress flags, reached through getters and setters or public
 * fields.
 */
package com.talletra.weather.free.app.models.location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;

    private String formatted_address;
    private Geometry geometry;

    public String country = "";
    public String city = "";

    public Address() {

    }

    /**
     * Sets only the formatted text and isAdView, so id stays 0, geometry stays null and country
     * and city stay empty.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
