/*
 * Subclasses implement onTitleClick, and onClick hands it the clicked view, so instances plug
 * straight into setOnClickListener.
 */
package com.talletra.weather.free.app.weather;

import android.view.View;

/**
 * Click listener for the toolbar title.
 */
public abstract class TitleClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onTitleClick(v);
    }

    public abstract void onTitleClick(View view);
}
