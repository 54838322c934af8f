package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralletix.dsp.datuner.utils.AnalyticsTracker;

/**
 * Records the user's consent to data collection. With no consent form to show here, asking
 * records consent at once, logs it and goes on.
 */
public class ConsentHelper {

    private static final String PREFS = "ConsentHelper";
    private static final String KEY_CONSENT = "consent_given";

    public static boolean hasConsent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONSENT, false);
    }

    /**
     * onConsent runs on the main thread, after this call returns.
     */
    public static void requestConsent(Activity activity, AnalyticsTracker tracker, Runnable onConsent) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CONSENT, true).apply();
        if (tracker != null) {
            tracker.logEvent("consent_given");
        }
        new Handler(Looper.getMainLooper()).post(onConsent);
    }
}
