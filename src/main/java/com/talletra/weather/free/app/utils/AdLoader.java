/*
 * Creates a banner for a given ad unit and puts it into a container, letting the load result
 * decide whether the container shows.
 */
package com.talletra.weather.free.app.utils;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Puts an ad of the given unit into a container, which is hidden when the ad fails to load and
 * shown when it loads.
 */
public class AdLoader {

    public static void loadAd(final LinearLayout container, String adUnitId) {
        // The listener closes over the container, so a failed load hides it and a later success
        // shows it again.
        AdView adView = AdsHelper.createAdView(container.getContext(), AdSize.SMART_BANNER, adUnitId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }
        });
        // The new view is visible at this point, so attachAdView adds it and shows the container
        // before the load finishes.
        AdsHelper.attachAdView(container, adView);
    }
}
