/* Stand-in (chart library): turns a point's value into its label, under the name its callers use. */
package com.github.mikephil.charting.e;

import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.j.j;

public interface f {
    String a(float value, i entry, int dataSetIndex, j viewPort);
}
