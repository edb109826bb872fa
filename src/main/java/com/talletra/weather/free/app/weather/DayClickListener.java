/*
 * One callback taking the tapped view and the caller-set highEndApiCalled flag.
 */
package com.talletra.weather.free.app.weather;

import android.view.View;

/**
 * A tap on an hour or day item, or on a lock-screen button.
 */
public interface DayClickListener {
    void onViewClick(View view, boolean highEndApiCalled);
}
