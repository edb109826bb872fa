/*
 * Holds one reverse-geocoding result as deserialized fields; being Serializable, it can be stored
 * or passed whole.
 */
package com.talletra.weather.free.app.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One reverse-geocoding result: the formatted address and its components.
 */
public class AddressLocation implements Serializable {

    /**
     * Public, so callers walk the components list directly.
     */
    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
