/*
 * Draws a half-circle track along the bottom edge of the view. Over it goes a thicker arc covering
 * progress/max of the half circle, ending in a filled dot. setMax and setProgress only store the
 * value and invalidate; all geometry is worked out in onDraw from the current size.
 */
package com.talletra.weather.free.app.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun arc: a half circle from sunrise (left) to sunset (right), filled up to the progress,
 * with a dot at the sun's place.
 */
public class CircularSeekBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int max = 100;
    private int progress = 0;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels with the screen density: the track is 2dp wide and the progress
        // stroke 4dp.
        float stroke = 2 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(120, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke * 2);
        progressPaint.setColor(Color.rgb(255, 204, 0));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding is twice the progress stroke, e.g. 8px at density 1, leaving room for the stroke
        // and for the dot, whose radius is also pad.
        float pad = progressPaint.getStrokeWidth() * 2;
        // The radius must fit both half the width and the whole height, because only the upper
        // half of the circle is drawn; e.g. 300x100px at density 1 gives min(150, 100) - 8 = 92.
        float radius = Math.min(getWidth() / 2f, getHeight()) - pad;
        // Nothing is drawn on a view too small for the padding or with a non-positive max, which
        // also avoids dividing by zero below.
        if (radius <= 0 || max <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() - pad;
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Progress isn't clamped; e.g. 50 of 100 sweeps 90°, ending at the top of the arc.
        float sweep = 180f * progress / max;
        // Angle 180 is the left end and angles grow clockwise on screen, so the 180° track runs
        // over the top to the right end.
        canvas.drawArc(arc, 180f, 180f, false, trackPaint);
        canvas.drawArc(arc, 180f, sweep, false, progressPaint);
        double angle = Math.toRadians(180f + sweep);
        // The shared paint is switched to fill for the dot and back to stroke afterwards, so the
        // next onDraw strokes its arcs again.
        progressPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), pad, progressPaint);
        progressPaint.setStyle(Paint.Style.STROKE);
    }
}
