// Stand-in helpers for the Google Mobile Ads SDK (play-services-ads 25.5.0; its API artifact is not served here).
// Not part of the SDK: the stand-in's loads fail, as with no network, unless a test supplies an ad with supply(...).
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class StandInAds {
    private static final List<Object> supplied = new ArrayList<>();
    /** Test hook: how many ad loads were requested. */
    public static int loadCount;

    private StandInAds() {}

    /** Test hook: the next load of this ad's type delivers it (first supplied, first delivered). */
    public static void supply(Object ad) {
        supplied.add(ad);
    }

    /** Test hook: forgets supplied ads and the load count. */
    public static void reset() {
        supplied.clear();
        loadCount = 0;
    }

    /** Takes the first supplied ad of this type off the queue; with none the load fails. */
    public static <T> void load(Class<T> type, Consumer<T> onLoaded, Consumer<LoadAdError> onFailed) {
        loadCount++;
        T found = null;
        for (Object ad : supplied) {
            if (type.isInstance(ad)) {
                found = type.cast(ad);
                break;
            }
        }
        supplied.remove(found);
        T ad = found;
        post(() -> { if (ad != null) onLoaded.accept(ad); else onFailed.accept(networkError()); });
    }

    /** Load results reach the caller later on the main looper, as from the SDK. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** What the SDK reports when it cannot reach its servers. */
    private static LoadAdError networkError() {
        return new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error", MobileAds.ERROR_DOMAIN, null, null);
    }

    /** Base of the full-screen ads: show() reports the ad shown; a test's dismiss() closes it. */
    public abstract static class FullScreenAd {
        private FullScreenContentCallback callback;
        private boolean showing;

        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        public void show(Activity activity) {
            showing = true;
            post(() -> { if (callback != null) callback.onAdShowedFullScreenContent(); });
        }

        public boolean isShowing() {
            return showing;
        }

        /** Test hook: the user closes the ad. */
        public void dismiss() {
            showing = false;
            if (callback != null) callback.onAdDismissedFullScreenContent();
        }
    }
}
