// Stand-in for com.google.android.gms.ads.initialization.AdapterStatus (Google Mobile Ads SDK; its API artifact is not
// served here).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
