/*
 * Behaves exactly as CirclePageIndicator; only the two-argument constructor exists, so it is built
 * from a layout.
 */
package com.talletra.weather.free.app.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The lock screen's page indicator: the home pager's row of dots.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
