/*
 * Formats a chart value as its rounded number with a degree sign, ignoring every other argument
 * and the Context.
 */
package com.talletra.weather.free.app.custom;

import android.content.Context;

import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.e.f;
import com.github.mikephil.charting.j.j;

/**
 * Labels each point of the hourly chart with its temperature in whole degrees, e.g. "21°".
 */
public class ChartValueFormatter implements f {

    public ChartValueFormatter(Context context) {
    }

    @Override
    public String a(float value, i entry, int dataSetIndex, j viewPort) {
        // Math.round rounds halves up, so 21.5 gives "22°" and -0.5 gives "0°".
        return Math.round(value) + "°";
    }
}
