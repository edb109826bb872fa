/*
 * Serializable wrapper around a list of AddressLocation results; the field has no initializer, so
 * getResults returns null until setResults is called.
 */
package com.talletra.weather.free.app.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
