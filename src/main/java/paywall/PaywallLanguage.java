package paywall;

import android.content.Context;

import java.util.Locale;

/**
 * The language the paywalls are shown in: the app's current language code, e.g. "en".
 */
public class PaywallLanguage {

    public static String get(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage();
    }
}
