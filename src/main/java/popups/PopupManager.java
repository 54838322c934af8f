package popups;

import android.content.Context;
import android.content.SharedPreferences;

import monetization.PaywallConfig;

/**
 * Popups shown at a trigger. The only one is the ON_OPEN paywall of the first open, whose layout
 * go_pro_variant_on_first_start names (0: none).
 */
public class PopupManager {

    public enum Trigger { ON_OPEN }

    /**
     * A forced paywall; placement is its layout.
     */
    public static class Popup extends PaywallConfig.ForcedPaywall {
        public final String placement;

        Popup(String layout) {
            super(layout);
            placement = layout;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PaywallConfig", Context.MODE_PRIVATE);
    }

    /**
     * The first call marks the first open as done, so later opens get no popup.
     */
    public static Popup getPopup(Context context, Trigger trigger) {
        SharedPreferences prefs = prefs(context);
        if (trigger != Trigger.ON_OPEN || prefs.getBoolean("first_open_done", false)) {
            return null;
        }
        prefs.edit().putBoolean("first_open_done", true).apply();
        int variant = prefs.getInt("go_pro_variant_on_first_start", 0);
        return variant > 0 ? new Popup("go_pro" + variant) : null;
    }

    /**
     * The ON_OPEN popup may give way to an interstitial when smart segmentation is on.
     */
    public static boolean isPaywallOnly(Popup popup) {
        return false;
    }

    /**
     * Tutorials are for the first open only.
     */
    public static boolean shouldSkipTutorials(Context context) {
        return prefs(context).getBoolean("first_open_done", false);
    }
}
