// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads SDK; its API artifact is not served
// here). The code reads none of its members.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
