package com.talletra.weather.free.app.models.weather;

/**
 * One hour of the hourly block: the same data point as Currently.
 */
public class DataHour extends Currently {
}
