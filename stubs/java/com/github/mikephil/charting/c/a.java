/* Stand-in (chart library): common part of the chart's description, legend and axes; styling is not kept. */
package com.github.mikephil.charting.c;

public class a {

    public void a(boolean value) {
    }

    public void b(boolean value) {
    }

    public void d(boolean value) {
    }

    public void b(int color) {
    }

    public void e(float value) {
    }
}
