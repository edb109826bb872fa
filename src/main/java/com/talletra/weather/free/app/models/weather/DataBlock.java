/*
 * Generic holder for a list of points. The type argument, DataHour or DataDay, tells Gson which
 * class to build for each entry of the data array.
 */
package com.talletra.weather.free.app.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The hourly and daily blocks: their data points.
 */
public class DataBlock<T> implements Serializable {

    private ArrayList<T> data;

    public ArrayList<T> getData() {
        return data;
    }
}
