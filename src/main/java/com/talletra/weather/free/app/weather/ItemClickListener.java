/*
 * Taps and long taps share this one callback, told apart by isLongClick.
 */
package com.talletra.weather.free.app.weather;

import android.view.View;

/**
 * A tap on the list row at position.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position, boolean isLongClick);
}
