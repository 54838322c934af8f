/*
 * Keeps every ad unit identifier the app uses as a public static String field of one class, one
 * field per ad placement, with no methods or logic.
 */
package app.ads;

public class AdUnitIds {
    /**
     * None of these fields is final, so any code may reassign one at runtime and every later read
     * sees the new value.
     */
    public static String adUnitId1 = "YOUR_AD_UNIT_ID_1";
    public static String adUnitId2 = "YOUR_AD_UNIT_ID_2";
    public static String adUnitId3 = "YOUR_AD_UNIT_ID_3";
    public static String adUnitId4 = "YOUR_AD_UNIT_ID_4";
    public static String adUnitId5 = "YOUR_AD_UNIT_ID_5";
    public static String adUnitId6 = "YOUR_AD_UNIT_ID_6";
    public static String adUnitId7 = "YOUR_AD_UNIT_ID_7";
    public static String adUnitId8 = "YOUR_AD_UNIT_ID_8";
    public static String adUnitId9 = "YOUR_AD_UNIT_ID_9";
    public static String adUnitId10 = "YOUR_AD_UNIT_ID_10";
    public static String adUnitId11 = "YOUR_AD_UNIT_ID_11";
    public static String adUnitId12 = "YOUR_AD_UNIT_ID_12";
    public static String adUnitId13 = "YOUR_AD_UNIT_ID_13";
    public static String adUnitId14 = "YOUR_AD_UNIT_ID_14";
    public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String goProRewardedAdUnitId = "YOUR_GO_PRO_REWARDED_AD_UNIT_ID";
    public static String landingNativeAdUnitId = "YOUR_LANDING_NATIVE_AD_UNIT_ID";
    public static String metronomeNativeAdUnitId = "YOUR_METRONOME_NATIVE_AD_UNIT_ID";
    public static String themesNativeAdId = "YOUR_THEMES_NATIVE_AD_UNIT_ID";
    public static String practiceSessionsBannerId = "YOUR_PRACTICE_SESSIONS_BANNER_AD_UNIT_ID";
    public static String PRELOADER_AD_UNIT_ID = "YOUR_PRELOADER_AD_UNIT_ID";
    /**
     * Despite its constant-style name this field is mutable too, and its value differs from
     * interstitialAdUnitId, so the two must not be swapped.
     */
    public static String INTERSTITIAL_AD_UNIT_ID = "YOUR_LAUNCH_INTERSTITIAL_AD_UNIT_ID";
    public static String appOpenAdUnitId = "YOUR_APP_OPEN_AD_UNIT_ID";
}
