/*
 * Wraps SeekBar so the owner gets a single onUnlock call per release at the far end instead of raw
 * progress events.
 */
package com.talletra.weather.free.app.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide-to-unlock bar: dragging the thumb to the end reports onUnlock; letting go earlier moves it
 * back to the start.
 */
public class UnlockBar extends SeekBar {

    private OnUnlockListener onUnlockListener;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called after construction; until then neither the 0 to 100 range set here nor the
     * release handling is in place.
     */
    public void init() {
        setMax(100);
        setProgress(0);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release at 90 or more counts as the end: at 93 onUnlock runs, at 60 nothing
                // does; with no listener set the bar just resets.
                if (seekBar.getProgress() >= 90 && onUnlockListener != null) {
                    onUnlockListener.onUnlock();
                }
                seekBar.setProgress(0);
            }
        });
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.onUnlockListener = listener;
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
