/* Stand-in (chart library): the view-port handed to value formatters; holds nothing. */
package com.github.mikephil.charting.j;

public class j {
}
