/*
 * Chains up to three interstitial ad units as fallbacks. Construction starts loading the primary
 * unit; a primary load failure starts the secondary unit if one was given, and a secondary failure
 * starts the tertiary unit if one was given. Only the failure that ends the chain reaches the
 * caller's callback, and every other event from any wrapper is forwarded unchanged by
 * ForwardingCallback. show picks the first wrapper that holds a loaded ad, in primary, secondary,
 * tertiary order. destroy raises a flag that every forwarding method checks and destroys the
 * wrappers created so far.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialManager {

    private final ForwardingCallback primaryListener = new ForwardingCallback() {

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            if (destroyed) return;
            // With no secondary unit, a primary failure goes straight to the caller, for example
            // when the three-argument constructor was used.
            if (secondaryAdUnitId != null) {
                loadSecondaryAd();
            } else if (callback != null) {
                callback.onAdFailedToLoad(adError);
            }
        }
    };

    private final ForwardingCallback secondaryListener = new ForwardingCallback() {

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            if (destroyed) return;
            // With no tertiary unit, a secondary failure ends the chain and is reported to the
            // caller.
            if (tertiaryAdUnitId != null) {
                loadTertiaryAd();
            } else if (callback != null) {
                callback.onAdFailedToLoad(adError);
            }
        }
    };

    private final ForwardingCallback tertiaryListener = new ForwardingCallback() {

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            if (destroyed) return;
            if (callback != null) {
                callback.onAdFailedToLoad(adError);
            }
        }
    };

    boolean destroyed;
    private Context appContext;
    private final String primaryAdUnitId;
    final String secondaryAdUnitId;
    final String tertiaryAdUnitId;
    /**
     * Package-visible with secondaryAdUnitId, tertiaryAdUnitId and destroyed, which the listener
     * fields and ForwardingCallback read.
     */
    InterstitialAdWrapper.InterstitialListenerAdapter callback;
    private InterstitialAdWrapper primaryAd;
    private InterstitialAdWrapper secondaryAd;
    private InterstitialAdWrapper tertiaryAd;

    public InterstitialManager(Context context, String primaryAdUnitId,
                               InterstitialAdWrapper.InterstitialListenerAdapter callback) {
        this(context, primaryAdUnitId, null, null, callback);
    }

    public InterstitialManager(Context context,
                               String primaryAdUnitId,
                               String secondaryAdUnitId,
                               String tertiaryAdUnitId,
                               InterstitialAdWrapper.InterstitialListenerAdapter callback) {

        // Only the application context is kept and passed to every wrapper in the chain.
        appContext = context.getApplicationContext();

        this.primaryAdUnitId = primaryAdUnitId;
        this.secondaryAdUnitId = secondaryAdUnitId;
        this.tertiaryAdUnitId = tertiaryAdUnitId;

        // callback must be assigned before loading starts, because a wrapper can report a load
        // failure synchronously from inside its constructor.
        this.callback = callback;

        loadPrimaryAd();
    }

    private void loadPrimaryAd() {
        primaryAd = new InterstitialAdWrapper(appContext, primaryAdUnitId, primaryListener);
    }

    final void loadSecondaryAd() {
        this.secondaryAd = new InterstitialAdWrapper(appContext, secondaryAdUnitId, secondaryListener);
    }

    final void loadTertiaryAd() {
        this.tertiaryAd = new InterstitialAdWrapper(appContext, tertiaryAdUnitId, tertiaryListener);
    }

    /**
     * Clearing callback and setting destroyed means events from wrappers still loading are
     * silently dropped.
     */
    public void destroy() {
        this.destroyed = true;
        this.appContext = null;
        this.callback = null;
        if (primaryAd != null) {
            primaryAd.destroy();
        }
        if (secondaryAd != null) {
            secondaryAd.destroy();
        }
        if (tertiaryAd != null) {
            tertiaryAd.destroy();
        }
    }

    /**
     * Returns false when no wrapper has a loaded ad; primaryAd always exists after construction,
     * the others only once their fallback has started.
     */
    public boolean show(Activity activity) {
        if (primaryAd.isLoaded()) {
            primaryAd.show(activity);
            return true;
        } else if (secondaryAd != null && secondaryAd.isLoaded()) {
            secondaryAd.show(activity);
            return true;
        } else if (tertiaryAd != null && tertiaryAd.isLoaded()) {
            tertiaryAd.show(activity);
            return true;
        }
        return false;
    }


    /**
     * Inner, non-static class, so every forwarder reads the manager's current destroyed flag and
     * callback rather than copies.
     */
    abstract class ForwardingCallback implements InterstitialAdWrapper.InterstitialListener {

        @Override
        public void onAdDismissed() {
            if (destroyed) return;
            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdShown() {
            if (destroyed) return;
            if (callback != null) {
                callback.onAdShown();
            }
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            if (destroyed) return;
            if (callback != null) {
                callback.onAdFailedToShow(adError);
            }
        }

        @Override
        public void onAdLoaded() {
            if (destroyed) return;
            if (callback != null) {
                callback.onAdLoaded();
            }
        }
    }
}
