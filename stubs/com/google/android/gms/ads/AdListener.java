// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK; its API artifact is not served here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
