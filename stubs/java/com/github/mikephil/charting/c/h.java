/* Stand-in (chart library): the chart's x axis, under the name its callers use; it is not drawn. */
package com.github.mikephil.charting.c;

public class h extends a {
}
