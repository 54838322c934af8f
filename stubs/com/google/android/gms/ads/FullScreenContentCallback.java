// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads SDK; its API artifact is not
// served here).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
