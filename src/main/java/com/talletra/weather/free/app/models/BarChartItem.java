/*
 * Holds one bar's progress value with its min and max; the constructor does not set progressMax,
 * so it stays 0 until assigned.
 */
package com.talletra.weather.free.app.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
