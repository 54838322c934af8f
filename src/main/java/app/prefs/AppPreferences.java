/*
 * Wraps one private SharedPreferences file in static getters and setters, each bound to a fixed
 * key with a default for a key never written. Every call looks the file up again through
 * App.getInstance(), so the App must exist before any access. Writes use apply(), so later reads
 * in the process see them at once while the disk write finishes in the background. Pro status is
 * derived from two keys, a permanent flag and an expiry time, and several other checks go through
 * that one rule.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.utils.ThemeManager;

import java.io.IOException;

/**
 * App-wide flags and remote-config values, kept in the "AppPreferences" SharedPreferences of the
 * App instance. A fresh user is not pro.
 */
public class AppPreferences {

    /**
     * getSharedPreferences returns the same cached instance for a name within a process, so
     * calling it on each access costs a lookup, not a reload from disk.
     */
    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    /**
     * The default is returned only when the key is absent. Reading a key that was stored with
     * another type throws ClassCastException.
     */
    private static String getString(String key, String def) { return prefs().getString(key, def); }
    private static boolean getBoolean(String key, boolean def) { return prefs().getBoolean(key, def); }
    private static int getInt(String key, int def) { return prefs().getInt(key, def); }
    private static long getLong(String key, long def) { return prefs().getLong(key, def); }
    /**
     * Each put opens and applies its own editor, so setting several keys is several separate
     * writes, not one atomic change.
     */
    private static void putString(String key, String v) { prefs().edit().putString(key, v).apply(); }
    private static void putBoolean(String key, boolean v) { prefs().edit().putBoolean(key, v).apply(); }
    private static void putInt(String key, int v) { prefs().edit().putInt(key, v).apply(); }
    private static void putLong(String key, long v) { prefs().edit().putLong(key, v).apply(); }

    // Pro: a purchase, or a rewarded temporary unlock that has not yet run out.
    public static boolean isProUnlocked() {
        // Either source grants pro: the purchase flag, or an expiry still in the future. The
        // expiry defaults to 0, so without a rewarded unlock that test is false. An until of now +
        // 86,400,000 ms keeps pro for one day and then lapses with no write needed.
        return getBoolean("pro_unlocked", false) || System.currentTimeMillis() < getLong("pro_unlocked_until", 0);
    }
    /**
     * isPro, isProEnabled and isTemperamentEnabled all reduce to isProUnlocked, so changing the
     * pro rule changes all of them.
     */
    public static boolean isPro() { return isProUnlocked(); }
    public static boolean isProEnabled() { return isProUnlocked(); }
    /**
     * Clearing this flag does not end a temporary unlock that is still running. That needs
     * setProUnlockedTemporary with a past time, such as 0.
     */
    public static void setProUnlocked(boolean v) { putBoolean("pro_unlocked", v); }
    /**
     * Takes an absolute wall-clock time in ms, not a duration. A bare period such as 86,400,000 is
     * a moment in 1970 and already expired.
     */
    public static void setProUnlockedTemporary(long untilMillis) { putLong("pro_unlocked_until", untilMillis); }
    public static String getProSku() { return getString("pro_sku", null); }
    public static void setProSku(String v) { putString("pro_sku", v); }
    /**
     * Kept apart from the pro keys, so a themes purchase does not grant pro and pro does not set
     * this flag.
     */
    public static boolean isThemesPurchased() { return getBoolean("themes_purchased", false); }
    public static void setThemesPurchased(boolean v) { putBoolean("themes_purchased", v); }
    // The temperament row is a pro row of the settings.
    public static boolean isTemperamentEnabled() { return isPro(); }

    /**
     * Resolves the stored theme name through ThemeManager, using "default" when none was saved.
     * Returns null when the manager throws IOException, so callers must handle null.
     */
    public static Theme getCurrentTheme() {
        ThemeManager manager = ThemeManager.getInstance(App.getInstance());
        try {
            return manager.getTheme(getString("current_theme", "default"));
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Stores only the theme's mName, which getCurrentTheme later resolves again. theme must be
     * non-null.
     */
    public static void setCurrentTheme(Theme theme) { putString("current_theme", theme.mName); }

    /**
     * Defaults to true, so a fresh install shows the walkthrough until it is turned off.
     */
    public static boolean getShouldShowInstrumentWalkthrough() { return getBoolean("show_instrument_walkthrough", true); }
    public static void setShouldShowInstrumentWalkthrough(boolean v) { putBoolean("show_instrument_walkthrough", v); }
    public static void setShouldShowVideoTutorial(boolean v) { putBoolean("should_show_video_tutorial", v); }
    /**
     * Stored as a long, with 0 meaning no crash time recorded.
     */
    public static long getCrashedLastTime() { return getLong("crashed_last_time", 0); }
    public static void setCrashedLastTime(long v) { putLong("crashed_last_time", v); }

    // Remote-config values (IapBaseActivity.applyRemoteConfig); before a fetch, strings read as the
    // empty string that Remote Config gives for a missing key.
    public static String getRevenueCatOffering() { return getString("revenue_cat_offering", ""); }
    public static void setRevenueCatOffering(String v) { putString("revenue_cat_offering", v); }
    public static String getRevenueCatOfferingThemes() { return getString("revenue_cat_offering_themes", ""); }
    public static void setRevenueCatOfferingThemes(String v) { putString("revenue_cat_offering_themes", v); }
    public static void setRevenueCatOfferingSales(String v) { putString("revenue_cat_offering_sales", v); }
    /**
     * Callers see "" until a value has been stored, so an empty string means unset, not a mode.
     */
    public static String getAdOnLaunch() { return getString("ad_on_launch", ""); }
    public static void setAdOnLaunch(String v) { putString("ad_on_launch", v); }
    /**
     * Each ad flag defaults to false, so no such placement is on before a config value is stored.
     */
    public static boolean isAppOpenAdOnForeground() { return getBoolean("show_app_open_ad_on_foreground", false); }
    public static void setAppOpenAdOnForeground(boolean v) { putBoolean("show_app_open_ad_on_foreground", v); }
    public static boolean isShowLandingInterstitial() { return getBoolean("show_landing_interstitial", false); }
    public static void setShowLandingInterstitial(boolean v) { putBoolean("show_landing_interstitial", v); }
    public static boolean isShowLandingNativeAd() { return getBoolean("show_landing_native_ad", false); }
    public static void setShowLandingNativeAd(boolean v) { putBoolean("show_landing_native_ad", v); }
    /**
     * tuner_bottom_ad holds an int and tuner_bottom_ad_unit holds a string. They are separate
     * keys.
     */
    public static void setMainBottomAd(int v) { putInt("tuner_bottom_ad", v); }
    public static boolean isShowThemesNativeAd() { return getBoolean("show_themes_native_ad", false); }
    public static void setShowThemesNativeAd(boolean v) { putBoolean("show_themes_native_ad", v); }
    public static boolean isShowMetronomeBottomNativeAd() { return getBoolean("show_metronome_bottom_native_ad", false); }
    public static void setShowMetronomeBottomNativeAd(boolean v) { putBoolean("show_metronome_bottom_native_ad", v); }
    public static boolean isShowPracticeSessionsBottomBanner() { return getBoolean("show_practice_sessions_bottom_banner", false); }
    public static void setShowPracticeSessionsBottomBanner(boolean v) { putBoolean("show_practice_sessions_bottom_banner", v); }
    /**
     * Also false by default, like the ad flags above.
     */
    public static boolean isSmartSegmentedAdOrPaywall() { return getBoolean("smart_segmented_ad_or_paywall", false); }
    public static void setSmartSegmentedAdOrPaywall(boolean v) { putBoolean("smart_segmented_ad_or_paywall", v); }
    public static String getLandingNativeAdUnit() { return getString("landing_native_ad_unit", ""); }
    public static void setLandingNativeAdUnit(String v) { putString("landing_native_ad_unit", v); }
    public static void setTunerBottomAdUnit(String v) { putString("tuner_bottom_ad_unit", v); }
    public static String getNueVariant() { return getString("nue_variant", ""); }
    public static void setNueVariant(String v) { putString("nue_variant", v); }
    /**
     * Four separate go-pro variant keys, one per context, each stored as an int. Reading one with
     * getString would throw.
     */
    public static void setGoProVariant(int v) { putInt("go_pro_variant", v); }
    public static void setGoProVariantRegular(int v) { putInt("go_pro_variant_regular", v); }
    public static void setGoProVariantOnFirstStart(int v) { putInt("go_pro_variant_on_first_start", v); }
    public static void setGoProVariantSales(int v) { putInt("go_pro_variant_sales", v); }
    /**
     * An hour count stored as an int, with no unit conversion applied here.
     */
    public static void setSalesShownAfterHours(int v) { putInt("sales_shown_after_hours", v); }
    public static void setMetronomeVersion(int v) { putInt("metronome_version", v); }
    public static void setGamesFeaturesVersion(int v) { putInt("games_features_version", v); }
    public static void setInAppReviewVariant(String v) { putString("in_app_review_variant", v); }
    public static String getRatingsReviewsBeginsToShow() { return getString("ratings_reviews_begins_to_show", ""); }
    public static void setRatingsReviewsBeginsToShow(String v) { putString("ratings_reviews_begins_to_show", v); }
    /**
     * Writes "show_video_tutorial", a different key from the "should_show_video_tutorial" written
     * by setShouldShowVideoTutorial.
     */
    public static void setShowVideoTutorial(boolean v) { putBoolean("show_video_tutorial", v); }
    public static String getCrossSellDialogMode() { return getString("cross_sell_dialog_mode", ""); }
    public static void setCrossSellDialogMode(String v) { putString("cross_sell_dialog_mode", v); }
    /**
     * Defaults to false, so performance tracking stays off until a stored value turns it on.
     */
    public static boolean isTrackPerformance() { return getBoolean("track_performance", false); }
    public static void setTrackPerformance(boolean v) { putBoolean("track_performance", v); }
    /**
     * The Amplitude flag also defaults to false.
     */
    public static boolean isAmplitudeSdkOn() { return getBoolean("amplitude_sdk_on", false); }
    public static void setAmplitudeSdkOn(boolean v) { putBoolean("amplitude_sdk_on", v); }
    public static void setExperimentGroup(String v) { putString("experiment_group", v); }
}
