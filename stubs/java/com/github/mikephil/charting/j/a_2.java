/* Stand-in (chart library): a colour helper, under the name its callers use. */
package com.github.mikephil.charting.j;

import android.graphics.Color;

public class a_2 {

    public static int a() {
        return Color.rgb(140, 210, 255);
    }
}
