/*
 * Adds nothing to ImageView; its only constructor takes attributes, so it is inflated from a
 * layout.
 */
package com.talletra.weather.free.app.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Background image of the lock screen (a plain ImageView).
 */
public class KenBurnsView extends ImageView {

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
