/* Stand-in (chart library): the chart's legend, under the name its callers use; it is not drawn. */
package com.github.mikephil.charting.c;

public class e extends a {

    public enum b_2 { CIRCLE }

    public enum f { BOTTOM }

    public enum c { LEFT }

    public enum d { HORIZONTAL }

    public void a(b_2 value) {
    }

    public void a(f value) {
    }

    public void a(c value) {
    }

    public void a(d value) {
    }
}
