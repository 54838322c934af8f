// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (Google Mobile Ads SDK; its API artifact is not served
// here). load() delivers a RewardedAd supplied by a test (StandInAds.supply) or fails.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInAds;

public class RewardedAd extends StandInAds.FullScreenAd {
    private OnUserEarnedRewardListener rewardListener;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandInAds.load(RewardedAd.class, callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        this.rewardListener = rewardListener;
        show(activity);
    }

    /** Test hook: the user watched the ad to the end. */
    public void earnReward() {
        if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem() {});
    }
}
