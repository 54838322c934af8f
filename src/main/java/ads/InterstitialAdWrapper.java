/*
 * Loads one interstitial ad as soon as it is constructed and shows it on demand, reporting load
 * and show events to an optional listener. The load callbacks set interstitialAd and clear
 * loading. The show callbacks clear interstitialAd once the ad is shown, dismissed or fails to
 * show, so a loaded ad can be shown once and the next one needs a new wrapper. destroy sets a flag
 * that every callback checks first, so SDK events arriving after destroy are dropped.
 * InterstitialListenerAdapter folds the five events into two outcomes, one for loading and one for
 * showing.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdWrapper {
    private final String adUnitId;
    /**
     * Not final: setListener may replace it and destroy clears it, so callbacks read the field at
     * the time they fire.
     */
    private InterstitialListener listener;
    private boolean destroyed;
    /**
     * True from the start of the constructor until a load result or a thrown exception clears it.
     */
    private boolean loading;
    /**
     * Non-null only between a successful load and the ad being shown, dismissed or failing to
     * show; isLoaded reads only this.
     */
    private InterstitialAd interstitialAd;

    public InterstitialAdWrapper(Context context, String adUnitId) {
        this(context, adUnitId, null);
    }

    public InterstitialAdWrapper(Context appContext, String adUnitId, InterstitialListener listener) {
        this.listener = listener;
        this.adUnitId = adUnitId;
        // An exception thrown while starting the load is reported through onAdFailedToLoad with
        // code 0. The listener can therefore run before the constructor returns.
        try {
            loading = true;
            InterstitialAd.load(appContext, adUnitId, AdManager.createAdRequest(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            super.onAdLoaded(ad);
                            // An ad that arrives after destroy is neither stored nor reported.
                            if (destroyed) return;
                            interstitialAd = ad;
                            loading = false;
                            if (InterstitialAdWrapper.this.listener != null) {
                                InterstitialAdWrapper.this.listener.onAdLoaded();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                            if (destroyed) return;
                            interstitialAd = null;
                            loading = false;
                            if (InterstitialAdWrapper.this.listener != null) {
                                InterstitialAdWrapper.this.listener.onAdFailedToLoad(adError);
                            }
                        }
                    });
        } catch (Exception e) {
            interstitialAd = null;
            loading = false;
            if (this.listener != null) {
                this.listener.onAdFailedToLoad(new LoadAdError(0, e.getMessage(), "", null, null));
            }

        }
    }

    /**
     * Does not stop a load already in flight; the flag makes its result be ignored when it
     * arrives.
     */
    public void destroy() {
        destroyed = true;
        listener = null;
        interstitialAd = null;
    }

    public boolean isLoaded() {
        return interstitialAd != null;
    }

    public boolean isLoading() { return loading; }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Call only while isLoaded() is true, because interstitialAd is used directly here.
     */
    public void show(Activity activity) {
        // The callback is attached before show so that no full-screen event is missed.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                if (destroyed) return;
                interstitialAd = null;
                if (listener != null) {
                    listener.onAdDismissed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                if (destroyed) return;
                interstitialAd = null;
                if (listener != null) {
                    listener.onAdFailedToShow(adError);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                if (destroyed) return;
                // Cleared as soon as the ad appears, so isLoaded is already false while it is on
                // screen; the later dismissal clears it again and reports onAdDismissed.
                interstitialAd = null;
                if (listener != null) {
                    listener.onAdShown();
                }
            }
        });
        interstitialAd.show(activity);
    }


    public interface InterstitialListener {
        void onAdLoaded();
        void onAdDismissed();
        void onAdShown();
        void onAdFailedToLoad(LoadAdError loadAdError);
        void onAdFailedToShow(AdError adError);
    }

    /**
     * Maps a successful load to onLoadFinished(true) and a load failure to false; a dismissal maps
     * to onShowFinished(true) and a show failure to false, while onAdShown is ignored.
     */
    public static abstract class InterstitialListenerAdapter implements InterstitialListener {

        @Override
        public void onAdLoaded() {
            onLoadFinished(true);
        }

        @Override
        public void onAdDismissed() {
            onShowFinished(true);
        }

        @Override
        public void onAdShown() {
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            onLoadFinished(false);
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            onShowFinished(false);
        }

        public abstract void onShowFinished(boolean success);
        public abstract void onLoadFinished(boolean success);
    }
}
