/* Stand-in (chart library): a line the chart data holds, under the name its callers use. */
package com.github.mikephil.charting.g.b;

public interface e {
}
