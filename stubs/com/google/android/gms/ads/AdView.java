// Stand-in for com.google.android.gms.ads.AdView, the banner view (Google Mobile Ads SDK; its API artifact is not
// served here). Its loads fail, as with no network, unless a test supplies an AdView (StandInAds.supply): the next
// banner load then succeeds.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        StandInAds.load(AdView.class, filled -> { if (adListener != null) adListener.onAdLoaded(); },
                error -> { if (adListener != null) adListener.onAdFailedToLoad(error); });
    }

    public void destroy() {
        adListener = null;
    }
}
