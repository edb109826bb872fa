/*
 * Stand-in for the chart library's line chart: draws each line through its points, with the
 * formatter's label above each point, scaled into the view (y range from the left axis when set).
 * Touch, zoom and the other switches are not kept.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.a;
import com.github.mikephil.charting.c.e;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.c.i;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;

public class LineChart extends View {
    /**
     * These objects are handed to callers and take their settings, but onDraw never draws the
     * description, legend or axes, while the library's LineChart draws them.
     */
    private final a description = new a();
    private final e legend = new e();
    private final h xAxis = new h();
    private final i axisLeft = new i();
    private final i axisRight = new i();
    private final com.github.mikephil.charting.j.j viewPort = new com.github.mikephil.charting.j.j();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private j data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public a getDescription() {
        return description;
    }

    public e getLegend() {
        return legend;
    }

    public h getXAxis() {
        return xAxis;
    }

    public i getAxisLeft() {
        return axisLeft;
    }

    public i getAxisRight() {
        return axisRight;
    }

    public j getData() {
        return data;
    }

    public void setData(j data) {
        this.data = data;
        invalidate();
    }

    /** Called after the data changed: redraw. */
    public void h() {
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas the library's chart shows its no-data
        // text.
        if (data == null) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int s = 0; s < data.d(); s++) {
            for (com.github.mikephil.charting.d.i p : ((k) data.a(s)).values) {
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
        if (minX > maxX) {
            return;
        }
        if (!Float.isNaN(axisLeft.bottom) && !Float.isNaN(axisLeft.top) && axisLeft.top > axisLeft.bottom) {
            minY = axisLeft.bottom;
            maxY = axisLeft.top;
        }
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + textPaint.getTextSize() * 1.5f, bottom = getHeight() - getPaddingBottom();
        float spanX = maxX > minX ? maxX - minX : 1f, spanY = maxY > minY ? maxY - minY : 1f;
        for (int s = 0; s < data.d(); s++) {
            k set = (k) data.a(s);
            Path path = new Path();
            for (int n = 0; n < set.values.size(); n++) {
                com.github.mikephil.charting.d.i p = set.values.get(n);
                float x = left + (right - left) * (p.x - minX) / spanX;
                float y = bottom - (bottom - top) * (p.y - minY) / spanY;
                if (n == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                if (set.formatter != null) {
                    canvas.drawText(set.formatter.a(p.y, p, s, viewPort), x, y - textPaint.getTextSize() / 2, textPaint);
                }
            }
            linePaint.setColor(set.lineColor);
            canvas.drawPath(path, linePaint);
        }
    }
}
