package monetization;

import android.content.Context;
import android.text.TextUtils;

/**
 * Which paywall a placement shows. A go_pro_variant n names the layout "go_pro&lt;n&gt;": 2, 3 and 4
 * are the app's own paywall screens, any other the library paywall; 0 means no paywall config.
 */
public class PaywallConfig {

    public enum Placement { DEFAULT }

    public static class Paywall {
        public final String layout;

        public Paywall(String layout) {
            this.layout = layout;
        }
    }

    /**
     * A paywall shown without being asked for, right after the config was loaded, so its screen
     * does not fetch the config again.
     */
    public static class ForcedPaywall extends Paywall {
        public ForcedPaywall(String layout) {
            super(layout);
        }
    }

    /**
     * Null when the config has no paywall (variant 0 or less).
     */
    public static Paywall getPaywall(Context context, Placement placement) {
        int variant = PaywallRemoteConfig.prefs(context).getInt("go_pro_variant", 3);
        return variant > 0 ? new Paywall("go_pro" + variant) : null;
    }

    /**
     * A missing source is reported as the paywall's layout.
     */
    public static String resolveSource(String source, Paywall paywall) {
        return TextUtils.isEmpty(source) ? paywall.layout : source;
    }

    /**
     * An empty offering means the store's current offering (null).
     */
    public static String resolveOffering(String offering, Paywall paywall) {
        return TextUtils.isEmpty(offering) ? null : offering;
    }
}
