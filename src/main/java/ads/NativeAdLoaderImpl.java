/*
 * Loads one or more native ads from a single ad unit through one AdLoader and reports one result
 * once every request has answered. Each loadAds call bumps requestGeneration and captures the new
 * value in its callbacks. Answers from an earlier call, or arriving after destroy, are therefore
 * discarded, and the earlier call's ads are destroyed first. pendingLoadCount counts down on every
 * success or failure; at zero the call becomes LOADED if any ad arrived and FAILED otherwise.
 * Received ads are kept in nativeAds, passed to the binder if there is one, and destroyed by the
 * next load or by destroy.
 */
package ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoaderImpl implements NativeAdLoader {

    private final String adUnitId;
    private final NativeAdBinder binder;
    private Context context;
    private AdLoader adLoader;
    /**
     * Starts at 0 and is incremented before each load, so any started load captures a value of at
     * least 1.
     */
    private int requestGeneration;
    /**
     * Requests of the current generation still waiting for an answer.
     */
    private int pendingLoadCount;
    private int adChoicesPlacement = NativeAdOptions.ADCHOICES_TOP_RIGHT;
    private boolean startMuted = false;
    private final List<NativeAd> nativeAds = new ArrayList<>();
    private LoadState state = LoadState.NONE;
    private NativeAdLoadListener listener;

    NativeAdLoaderImpl(Context context, String adUnitId, NativeAdBinder binder, NativeAdLoadListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.binder = binder;
        this.listener = listener;
    }

    /**
     * Destroys every held ad before dropping it, so the ads from a replaced load are released
     * rather than kept alive.
     */
    private void destroyNativeAds() {
        for (NativeAd nativeAd : nativeAds) {
            nativeAd.destroy();
        }
        nativeAds.clear();
    }

    private void requestAd() {
        adLoader.loadAd(AdManager.createAdRequest());
    }

    private void notifyFailed(final LoadAdError adError) {
        state = LoadState.FAILED;
        if (listener != null) {
            listener.onNativeAdFailedToLoad(adError);
        }
    }

    private void notifyLoaded() {
        state = LoadState.LOADED;
        if (listener != null) {
            listener.onNativeAdLoaded();
        }
    }

    @Override
    public void setAdChoicesPlacement(int choicesPlacement) {
        this.adChoicesPlacement = choicesPlacement;
    }

    @Override
    public void destroy() {
        context = null;
        listener = null;
        // Resetting to 0 makes every outstanding callback's captured generation differ, so late
        // ads are destroyed and late failures ignored.
        requestGeneration = 0;
        destroyNativeAds();
    }

    @Override
    public NativeAd getNativeAd() {
        // Returns the first ad received, or null before any ad has arrived or after destroy.
        return nativeAds.size() > 0 ? nativeAds.get(0) : null;
    }

    public void loadAds(int count) {
        // After destroy this is a no-op and the state stays as it was.
        if (context == null) return;

        final int currentGeneration = ++requestGeneration;
        destroyNativeAds();
        AdLoader.Builder adLoaderBuilder;
        // Set before the requests go out, so every answer counts against this call's total.
        pendingLoadCount = count;
        state = LoadState.LOADING;
        adLoaderBuilder = new AdLoader.Builder(context, adUnitId);
        adLoaderBuilder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // A stale ad is destroyed at once, because nothing else will hold it.
                if (currentGeneration != requestGeneration) {
                    nativeAd.destroy();
                    return;
                }
                nativeAds.add(nativeAd);
                if (context != null) {
                    if (binder != null) {
                        binder.bindNativeAd(nativeAd);
                    }
                }
                --pendingLoadCount;
                // Example: loadAds(3) answered by an ad, a failure and an ad counts down 2, 1, 0;
                // at the last answer notifyLoaded fires with two ads held.
                if (pendingLoadCount > 0) return;
                notifyLoaded();
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(startMuted)
                .build();

        // Placement and mute are read only here, so setAdChoicesPlacement affects only later
        // loads.
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setAdChoicesPlacement(adChoicesPlacement)
                .build();

        adLoaderBuilder.withNativeAdOptions(adOptions);

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (currentGeneration != requestGeneration) return;
                --pendingLoadCount;
                if (pendingLoadCount > 0) return;
                // Partial success counts as loaded; FAILED is reached only when every request
                // failed, and it carries the error of the last failure.
                if (nativeAds.size() == 0) {
                    notifyFailed(adError);
                } else {
                    notifyLoaded();
                }
            }
        };
        adLoaderBuilder.withAdListener(adListener);

        adLoader = adLoaderBuilder.build();

        // A count of 0 or less sends no request and marks the loader LOADED without calling the
        // listener.
        if (count <= 0) {
            state = LoadState.LOADED;
        } else {
            // All requests share one AdLoader and therefore the same pair of callbacks.
            for (int i = 0; count > i; i++) {
                requestAd();
            }
        }
    }

    @Override
    public void loadAd() {
        loadAds(1);
    }

    @Override
    public LoadState getState() {
        return state;
    }
}
