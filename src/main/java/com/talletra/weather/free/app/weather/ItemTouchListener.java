/*
 * One callback carrying the touched view and its list position.
 */
package com.talletra.weather.free.app.weather;

import android.view.View;

/**
 * A touch on the list item at position.
 */
public interface ItemTouchListener {
    void onItemTouch(View view, int position);
}
