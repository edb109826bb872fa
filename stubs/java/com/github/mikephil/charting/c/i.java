/*
 * Stand-in (chart library): the chart's y axis, under the name its callers use. Only the range the
 * callers set with a(float) (bottom) and b(float) (top) is kept; the chart scales into it.
 */
package com.github.mikephil.charting.c;

public class i extends a {

    public enum a_2 { LEFT }

    public float bottom = Float.NaN;
    public float top = Float.NaN;

    public void a(float value) {
        bottom = value;
    }

    public void b(float value) {
        top = value;
    }

    public void c(boolean value) {
    }

    public void e(boolean value) {
    }
}
