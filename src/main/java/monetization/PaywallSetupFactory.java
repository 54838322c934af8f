package monetization;

import android.content.Context;

import com.belnovik.billing.paywall.model.PaywallSetup;
import com.cyrolin.dsp.datuna.R;

/**
 * Builds what the library paywall is opened with.
 */
public class PaywallSetupFactory {

    /**
     * layout is the config prefix of the paywall; offering null or empty means the store's current
     * offering. refreshConfig makes the paywall fetch remote config first.
     */
    public static PaywallSetup create(Context context, String offering, String source, String layout, boolean refreshConfig) {
        return new PaywallSetup(
                offering != null ? offering : "",
                offering,
                layout != null ? layout : "",
                refreshConfig,
                "paywall",
                source != null ? source : "",
                context.getString(R.string.terms_of_service_link),
                context.getString(R.string.privacy_policy_link),
                context.getString(R.string.go_pro3_title),
                context.getString(R.string.landing_go_pro_body),
                0);
    }
}
