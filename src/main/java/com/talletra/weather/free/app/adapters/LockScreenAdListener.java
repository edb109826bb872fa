/*
 * Shows or hides the shared WeatherAds.adContainer by ad load result: a failed load sets it GONE,
 * a loaded ad sets it VISIBLE, each after the superclass callback.
 */
package com.talletra.weather.free.app.adapters;

import android.view.View;

import com.google.android.gms.ads.AdListener;

import com.talletra.weather.free.app.weather.WeatherAds;

class LockScreenAdListener extends AdListener {

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        WeatherAds.adContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        WeatherAds.adContainer.setVisibility(View.VISIBLE);
    }
}
