/*
 * Stand-in (chart library): one line of points, under the name its callers use. Keeps its points,
 * the line colour given with c(int) and the value formatter; other styling is not kept.
 */
package com.github.mikephil.charting.d;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.e.f;
import com.github.mikephil.charting.g.b.e;

import java.util.List;

public class k implements e {

    public enum a_2 { LINEAR }

    public List<i> values;
    public int lineColor = Color.WHITE;
    public f formatter;

    public k(List<i> values, String label) {
        this.values = values;
    }

    public void a(List<i> values) {
        this.values = values;
    }

    public void a(f formatter) {
        this.formatter = formatter;
    }

    public void c(int color) {
        lineColor = color;
    }

    public void a(Drawable drawable) {
    }

    public void a(float value) {
    }

    public void a(int color) {
    }

    public void a(com.github.mikephil.charting.c.i.a_2 value) {
    }

    public void a(a_2 value) {
    }

    public void b(boolean value) {
    }

    public void c(boolean value) {
    }

    public void d(boolean value) {
    }

    public void d(int color) {
    }

    public void d(float value) {
    }

    public void e(boolean value) {
    }

    public void e(float value) {
    }

    public void f(boolean value) {
    }

    public void h(int color) {
    }

    public void i(int color) {
    }

    public void j(int value) {
    }
}
