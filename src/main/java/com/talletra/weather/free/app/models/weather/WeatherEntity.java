/*
 * Holds one whole forecast: where it is for, the current point, and the hourly and daily blocks.
 * The server fields come from Gson only, while the two setters let the app stamp an update time
 * and a display address afterwards.
 */
package com.talletra.weather.free.app.models.weather;

import java.io.Serializable;

/**
 * One forecast in the Dark Sky shape (read by Gson), plus the app-side update time and address.
 */
public class WeatherEntity implements Serializable {

    /**
     * Text fields even though the JSON carries numbers; Gson reads numbers into String fields.
     */
    private String latitude;
    private String longitude;
    private String timezone;
    /**
     * Text, so callers parse it before using it in time arithmetic.
     */
    private String offset;
    private Currently currently;
    private DataBlock<DataHour> hourly;
    private DataBlock<DataDay> daily;

    /**
     * Zero until setUpdatedTime is called, unless the JSON has a key of the same name.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public DataBlock<DataHour> getHourly() {
        return hourly;
    }

    public DataBlock<DataDay> getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
