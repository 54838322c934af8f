// Stand-in for com.google.android.gms.ads.AdLoader, the native ad loader (Google Mobile Ads SDK; its API artifact is
// not served here). Each loadAd delivers a NativeAd supplied by a test (StandInAds.supply) or fails.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        StandInAds.load(NativeAd.class, ad -> { if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(ad); },
                error -> { if (adListener != null) adListener.onAdFailedToLoad(error); });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        /**
         * Context and ad unit ID are ignored here; the SDK's builder uses them to address the
         * request.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        /**
         * The options are kept but never read, while the SDK applies them to the native request.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            nativeAdOptions = options;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
