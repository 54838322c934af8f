// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK; its API artifact is not served here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The SDK's last parameter is a ResponseInfo; the stand-in has none to give. */
    public LoadAdError(int code, String message, String domain, AdError cause, Object responseInfo) {
        super(code, message, domain);
    }
}
