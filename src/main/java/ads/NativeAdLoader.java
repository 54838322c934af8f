/*
 * Contract for native ad loading: callers start a load, follow it through LoadState or listener
 * events, then read the loaded ad and finally destroy the loader.
 */
package ads;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * This interface allows the loading of native ads.
 */
public interface NativeAdLoader {

    enum LoadState {
        NONE,
        LOADING,
        LOADED,
        FAILED
    }

    interface NativeAdLoadListener {
        void onNativeAdLoaded();
        void onNativeAdFailedToLoad(LoadAdError adError);
    }

    void setAdChoicesPlacement(int choicesPlacement);
    void loadAd();
    void destroy();
    NativeAd getNativeAd();
    LoadState getState();
}
