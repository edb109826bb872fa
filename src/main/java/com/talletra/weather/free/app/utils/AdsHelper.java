/*
 * Builds banner and interstitial ads and starts loading them with one shared request. Callers pass
 * their own listeners, which decide visibility, and attachAdView places a banner into its
 * container. createAdView is package-private, so AdLoader in this package can choose any unit and
 * size.
 */
package com.talletra.weather.free.app.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.weather.AppConfig;

/**
 * Creates the app's ad views and starts their loading; the callers' listeners show or hide them.
 */
public class AdsHelper {

    /**
     * Built once and reused for every load.
     */
    public static AdRequest adRequest = new AdRequest.Builder().build();

    public static AdView createBannerAd(Context context, AdListener listener) {
        // Smart banners fit the width of the screen; the dialog variant uses the fixed BANNER
        // size.
        return createAdView(context, AdSize.SMART_BANNER, AppConfig.bannerAdUnit, listener);
    }

    public static AdView createDialogBannerAd(Context context, AdListener listener) {
        return createAdView(context, AdSize.BANNER, AppConfig.bannerAdUnit, listener);
    }

    public static InterstitialAd createInterstitial(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_full_screen));
        // Loading starts at once; the caller shows the ad later, once it has loaded.
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    static AdView createAdView(Context context, AdSize size, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        // Loading starts before the view is attached, so the listener may fire while it is still
        // outside any container.
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * Moves the ad view into the container; the container is hidden while there is no ad view or
     * the ad view is hidden (its load failed).
     */
    public static void attachAdView(LinearLayout container, AdView adView) {
        // Clears first, so the container holds at most this one ad, even when it ends up hidden.
        container.removeAllViews();
        if (adView == null || adView.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.GONE);
            return;
        }
        // A view can have only one parent; adding it while still attached elsewhere throws
        // IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }
}
