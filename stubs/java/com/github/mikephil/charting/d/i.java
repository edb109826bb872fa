/* Stand-in (chart library): one chart point, under the name its callers use. */
package com.github.mikephil.charting.d;

public class i {
    public final float x;
    public final float y;

    public i(float x, float y) {
        this(x, y, null);
    }

    public i(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }
}
