/* Stand-in for the ads SDK's banner view: an empty FrameLayout whose every load fails with no fill. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * An unset size or unit id passes here; the SDK's loadAd throws in that case.
     */
    public void loadAd(AdRequest request) {
        NoFill.report(adListener);
    }
}
