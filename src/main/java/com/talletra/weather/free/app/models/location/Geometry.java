/*
 * Wraps one Location as a place's geometry, set by the constructor or by deserialization.
 */
package com.talletra.weather.free.app.models.location;

import java.io.Serializable;

/**
 * The geometry of a place: its location.
 */
public class Geometry implements Serializable {

    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
