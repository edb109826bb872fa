/* Stand-in (chart library): the lines a chart shows, under the name its callers use. */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.g.b.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class j {
    private final List<e> sets;

    public j(List<e> sets) {
        this.sets = sets;
    }

    public j(e... sets) {
        this.sets = new ArrayList<>(Arrays.asList(sets));
    }

    /** Number of lines. */
    public int d() {
        return sets.size();
    }

    /** The line at the index. */
    public e a(int index) {
        return sets.get(index);
    }

    public List<e> i() {
        return sets;
    }

    public void b() {
    }

    public void a(boolean value) {
    }

    public void a(float value) {
    }

    public void b(int color) {
    }
}
