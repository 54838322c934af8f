/*
 * Loads one rewarded ad as soon as it is constructed, shows it on demand and forwards load, show
 * and reward events to an optional listener. The load callbacks set rewardedAd and clear loading,
 * and the show callbacks clear rewardedAd, so each loaded ad can be shown once. destroy sets a
 * flag that every callback, including the reward path, checks first. RewardedListenerAdapter
 * reduces the events to a load outcome and a show outcome that tells whether a reward was earned.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdWrapper {
    private final String adUnitId;
    /**
     * Non-null only between a successful load and the ad being shown, dismissed or failing to
     * show.
     */
    private RewardedAd rewardedAd;
    private boolean destroyed;
    private boolean loading;
    /**
     * Not final: setListener may replace it and destroy clears it.
     */
    private RewardedListener listener;

    public RewardedAdWrapper(Context context, String adUnitId, RewardedListener listener) {
        this.listener = listener;
        this.adUnitId = adUnitId;
        // An exception thrown while starting the load is reported as onAdFailedToLoad with code
        // 0, possibly before the constructor returns.
        try {
            loading = true;
            RewardedAd.load(context, adUnitId, AdManager.createAdRequest(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    super.onAdLoaded(ad);
                    // An ad that arrives after destroy is neither stored nor reported.
                    if (destroyed) return;
                    rewardedAd = ad;
                    loading = false;
                    if (RewardedAdWrapper.this.listener != null) {
                        RewardedAdWrapper.this.listener.onAdLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    if (destroyed) return;
                    rewardedAd = null;
                    loading = false;
                    if (RewardedAdWrapper.this.listener != null) {
                        RewardedAdWrapper.this.listener.onAdFailedToLoad(loadAdError);
                    }
                }
            });
        } catch (Exception e) {
            rewardedAd = null;
            loading = false;
            if (this.listener != null) {
                this.listener.onAdFailedToLoad(new LoadAdError(0, e.getMessage(), "", null, null));
            }
        }
    }

    /**
     * The reward is routed through here so that the destroyed check and the current listener apply
     * to it as well.
     */
    private void dispatchReward(RewardItem item) {
        if (destroyed) return;
        if (this.listener != null) {
            this.listener.onUserEarnedReward(item);
        }
    }

    /**
     * Does not stop a load in flight; its result is ignored when it arrives.
     */
    public void destroy() {
        destroyed = true;
        listener = null;
        rewardedAd = null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isLoaded() {
        return rewardedAd != null;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setListener(RewardedListener listener) {
        this.listener = listener;
    }

    /**
     * Call only while isLoaded() is true, because rewardedAd is used directly here.
     */
    public void show(Activity activity) {

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                if (destroyed) return;
                rewardedAd = null;
                if (listener != null) {
                    listener.onAdDismissed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                if (destroyed) return;
                rewardedAd = null;
                if (listener != null) {
                    listener.onAdFailedToShow(adError);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                if (destroyed) return;
                // Cleared once the ad appears, so isLoaded is false for the whole display.
                rewardedAd = null;
                if (listener != null) {
                    listener.onAdShown();
                }
            }
        });
        // The reward arrives through this second callback, separate from the full-screen events,
        // so it can come before the dismissal.
        rewardedAd.show(activity, item -> dispatchReward(item));
    }


    public interface RewardedListener {
        void onUserEarnedReward(RewardItem item);
        void onAdLoaded();
        void onAdDismissed();
        void onAdShown();
        void onAdFailedToLoad(LoadAdError loadAdError);
        void onAdFailedToShow(AdError adError);
    }

    /**
     * Example: a reward followed by a dismissal gives onShowFinished(true), and a dismissal with
     * no reward gives false; once set, rewarded stays true for the life of this adapter instance.
     */
    public static abstract class RewardedListenerAdapter implements RewardedListener {
        boolean rewarded;

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            rewarded = true;
        }

        @Override
        public void onAdLoaded() {
            onLoadFinished(true);
        }

        @Override
        public void onAdDismissed() {
            onShowFinished(rewarded);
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
