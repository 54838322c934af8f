/*
 * Holds a NativeAdView and lets subclasses fill it from a loaded NativeAd; NativeAdLoaderImpl
 * calls bindNativeAd once for each ad it receives.
 */
package ads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public abstract class NativeAdBinder {
    private final NativeAdView adView;

    public NativeAdBinder(NativeAdView adView) {
        this.adView = adView;
    }

    protected NativeAdView getAdView() {
        return adView;
    }

    public abstract void bindNativeAd(NativeAd nativeAd);
}
