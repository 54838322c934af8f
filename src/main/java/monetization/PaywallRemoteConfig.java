package monetization;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The paywall values of remote config, kept in the "PaywallConfig" preferences so that they hold
 * between fetches and before the first one.
 */
public class PaywallRemoteConfig {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PaywallConfig", Context.MODE_PRIVATE);
    }

    /**
     * go_pro_variant (empty: 3) and go_pro_variant_on_first_start (empty: 0) pick the paywall
     * layouts; paywall_trigger_events lists the analytics events that open the paywall.
     */
    public static void update(Context context, FirebaseRemoteConfig config) {
        prefs(context).edit()
                .putInt("go_pro_variant", variant(config.getString("go_pro_variant"), 3))
                .putInt("go_pro_variant_on_first_start", variant(config.getString("go_pro_variant_on_first_start"), 0))
                .putString("trigger_events", config.getString("paywall_trigger_events"))
                .apply();
    }

    private static int variant(String value, int defaultValue) {
        try {
            return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Comma-separated event names, empty when none.
     */
    public static String getTriggerEvents(Context context) {
        return prefs(context).getString("trigger_events", "");
    }
}
