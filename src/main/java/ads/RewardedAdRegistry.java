/*
 * Keeps one RewardedAdWrapper per ad unit id in a static map, so code elsewhere can look up a
 * wrapper by its id. create builds a wrapper, which starts loading at once, and stores it,
 * replacing any previous entry for that id.
 */
package ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RewardedAdRegistry {

    private static final Map<String, RewardedAdWrapper> rewardedAds = new HashMap<>();

    /**
     * Only drops the map entry; the wrapper itself is left as it is.
     */
    public static void remove(String adUnitId) {
        rewardedAds.remove(adUnitId);
    }

    public static RewardedAdWrapper get(String adUnitId) {
        return rewardedAds.get(adUnitId);
    }

    public static RewardedAdWrapper create(Context context, String adUnitId) {
        return create(context, adUnitId, null);
    }

    public static RewardedAdWrapper create(Context context, String adUnitId, RewardedAdWrapper.RewardedListener listener) {
        RewardedAdWrapper ad = new RewardedAdWrapper(context, adUnitId, listener);
        rewardedAds.put(adUnitId, ad);
        return ad;
    }
}
