/*
 * A base activity that sets up the subclass layout, Firebase Remote Config and a hidden
 * full-screen dim overlay, and routes paywall and purchase flows for its subclasses. A subclass
 * calls fetchRemoteConfig, which applies fetch settings, runs fetchAndActivate, copies each known
 * key into AppPreferences and then calls the onRemoteConfigReady hook. Paywalls go through
 * showPaywallWithSetup, which picks a dedicated GoPro activity or the PaywallContract screen; both
 * results update the unlock flags and then call onEntitlementsChanged. Product dialogs and
 * loadPurchases query the purchases use cases through MetaDataReader, and onPurchasesLoaded writes
 * the pro and themes flags, toggles app-open ads and calls onPurchasesReady. Each onResume checks
 * analytics trigger events, which can open the default paywall.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.ads.AppOpenManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.belnovik.billing.paywall.model.PaywallResult;
import com.belnovik.billing.paywall.model.PaywallSetup;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.List;

import app.paywall.GetActiveEntitlementsUseCaseParams;
import app.paywall.GetProductsUseCaseParams;
import app.paywall.GetPaywallUseCaseParams;
import app.paywall.support.PurchasesHolder;
import app.paywall.support.UiUtils;
import app.prefs.AppPreferences;
import app.tuner.dsp.AppLog;
import billing.PaywallContract;
import billing.PurchaseItem;
import perf.PerformanceMonitor;
import purchase.PurchaseCheck;
import usecase.MetaDataReader;

/**
 * Subclasses supply getLayoutResId and may override the onRemoteConfigReady, onEntitlementsChanged
 * and onPurchasesReady hooks, which do nothing here.
 */
public abstract class IapBaseActivity extends AppCompatActivity {
    /**
     * Registered in a field initializer so registration happens during construction, before the
     * activity starts, as the Activity Result API needs. Results go to onPaywallResult, which adds
     * an onAppBackgrounded call to balance the onAppForegrounded made before launch.
     */
    private final ActivityResultLauncher<PaywallSetup> paywallLauncher = registerForActivityResult(new PaywallContract(), this::onPaywallResult);

    /**
     * Launches the caller-built GoPro intent unchanged; its result goes straight to
     * handlePaywallResult, with no foreground or background notification.
     */
    private final ActivityResultLauncher<Intent> goProLauncher = registerForActivityResult(new ActivityResultContract<Intent, PaywallResult>() {
        @Override
        public Intent createIntent(Context context, Intent input) {
            return input;
        }

        @Override
        public PaywallResult parseResult(int resultCode, Intent intent) {
            // A missing intent or a missing PAYWALL_RESULT extra yields null, which
            // handlePaywallResult treats as no change apart from calling onEntitlementsChanged.
            if (intent != null && intent.getExtras().containsKey("PAYWALL_RESULT")) {
                return intent.getParcelableExtra("PAYWALL_RESULT");
            }
            return null;
        }
    }, this::handlePaywallResult);

    /**
     * Stays null if getInstance throws in onCreate; fetchRemoteConfig then reports failure at
     * once.
     */
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    /**
     * True only between onResume and onPause; applyRemoteConfig uses it to re-check trigger events
     * only while the screen is visible.
     */
    private boolean resumed;

    /**
     * Set by launchPaywallForProduct and read once by onPurchasesLoaded to track a purchase
     * analytics event; showPaywallWithSetup clears it so a stale product is not tracked.
     */
    private StoreProduct pendingProduct;
    /**
     * Dim view created in onCreate and hidden right away; null if creation failed, so every use
     * checks for null.
     */
    private View overlayView;
    private Integer statusBarColor;

    /**
     * Also restores the status bar color, but only when one has been recorded in statusBarColor.
     */
    private void hideOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
            if (statusBarColor != null && getWindow() != null) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
    }

    /**
     * Returning 0 skips both setContentView and ButterKnife binding, and then no overlay can be
     * attached.
     */
    protected abstract int getLayoutResId();

    protected com.google.firebase.remoteconfig.FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Does nothing, and never calls the callback, once the activity is finishing or destroyed.
     * Otherwise it asks the products use case for this one id and hands the first match, or null,
     * to the callback through deliverFirstProduct.
     */
    protected void fetchProduct(String productId, androidx.core.util.Consumer<StoreProduct> callback) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        MetaDataReader.execute(this, PurchasesHolder.Companion.get(this).getProductsUseCase(),
                new GetProductsUseCaseParams(productId, false),
                (products, error) -> deliverFirstProduct(callback, products, error));
    }

    /**
     * Two asynchronous steps: the settings are applied first, and only on their completion does
     * onRemoteConfigFetched start fetchAndActivate. The minimum fetch interval is 3600 * 12 =
     * 43200 seconds, so repeated calls within 12 hours may serve cached values.
     */
    protected void fetchRemoteConfig() {
        if (remoteConfig == null) {
            onRemoteConfigReady(false);
            return;
        }
        try {
            // Set up Remote Config.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600 * 12)
                    .build();

            remoteConfig.setConfigSettingsAsync(configSettings)
                    .addOnCompleteListener(this::onRemoteConfigFetched);
        } catch (Exception ex) {
            ex.printStackTrace();
            onRemoteConfigReady(false);
            Log.e("Self-check", "Remote Config: Failed");
        }
    }

    protected boolean isProUnlocked() {
        return AppPreferences.isProUnlocked();
    }

    /**
     * Themes come with pro, or with the themes purchase that onPurchasesLoaded writes.
     */
    protected boolean isThemesUnlocked() {
        return AppPreferences.isPro() || AppPreferences.isThemesPurchased();
    }

    /**
     * Called once per fetchRemoteConfig run; true only when fetchAndActivate succeeded and
     * reported newly activated values.
     */
    protected void onRemoteConfigReady(boolean success) {
    }

    protected void onEntitlementsChanged() {
    }

    /**
     * Receives false after a loading error and true after the flags are written; it is not called
     * when the loader returns a null list with no error.
     */
    protected void onPurchasesReady(boolean success) {
    }

    /**
     * Result handler for the PaywallContract screen, which showPaywallWithSetup launches after
     * calling onAppForegrounded.
     */
    protected void onPaywallResult(PaywallResult result) {
        handlePaywallResult(result);
        App.getInstance().onAppBackgrounded();
    }

    /**
     * Purchased sets permanent pro and records its SKU; RewardedPeriodEarned stores an expiry time
     * of now plus the period, so a period of 86,400,000 ms unlocks pro until 24 hours from now.
     * Any other result, null included, changes no flag, but the hook is still called.
     */
    protected void handlePaywallResult(PaywallResult result) {
        if (result instanceof PaywallResult.Purchased) {
            PaywallResult.Purchased purchased = (PaywallResult.Purchased) result;
            AppPreferences.setProUnlocked(true);
            App.getAnalytics().setProUser(true);
            AppPreferences.setProSku(purchased.getProductId());
        } else if (result instanceof PaywallResult.RewardedPeriodEarned) {
            PaywallResult.RewardedPeriodEarned rewarded = (PaywallResult.RewardedPeriodEarned) result;
            AppPreferences.setProUnlockedTemporary(System.currentTimeMillis() + rewarded.getPeriodMillis());
        }

        onEntitlementsChanged();
    }

    /**
     * Uses the DEFAULT placement and the stored offering; if no paywall is configured,
     * showPaywallWithSetup falls back to the product dialog.
     */
    public void showGoProPaywall(String source) {
        monetization.PaywallConfig.Paywall setup = monetization.PaywallConfig.getPaywall(this, monetization.PaywallConfig.Placement.DEFAULT);
        showPaywallWithSetup(setup, source, AppPreferences.getRevenueCatOffering());
    }

    public void showPaywall(monetization.PaywallConfig.Paywall setup, String source) {
        showPaywallWithSetup(setup, source, AppPreferences.getRevenueCatOffering());
    }

    /**
     * A null setup falls back to showGoProPurchaseDialog, which treats the offering string as the
     * product id for the product lookup.
     */
    public void showPaywallWithSetup(monetization.PaywallConfig.Paywall setup, String source, String offering) {
        if (setup == null) {
            showGoProPurchaseDialog(offering);
            return;
        }
        pendingProduct = null;

        // Source and offering are resolved against the setup before either launch path reads them.
        String scene = monetization.PaywallConfig.resolveSource(source, setup);
        String fallback = monetization.PaywallConfig.resolveOffering(offering, setup);
        // The screens take this as their refresh-config flag: a ForcedPaywall comes right after a
        // config load, so it does not fetch the config again.
        boolean allowDismiss = !(setup instanceof monetization.PaywallConfig.ForcedPaywall);
        String layout = setup.layout;

        // Layouts match case-insensitively; go_pro2, go_pro3 and go_pro4 open dedicated
        // activities, and any other value, null included, goes to the PaywallSetupFactory screen.
        if ("go_pro2".equalsIgnoreCase(layout)) {
            goProLauncher.launch(GoPro2Activity.newIntent(this, fallback, scene, allowDismiss));
            return;
        }
        if ("go_pro3".equalsIgnoreCase(layout)) {
            goProLauncher.launch(GoPro3Activity.createIntent(this, fallback, scene, allowDismiss));
            return;
        }
        if ("go_pro4".equalsIgnoreCase(layout)) {
            goProLauncher.launch(GoPro4Activity.newIntent(this, fallback, scene, allowDismiss));
            return;
        }

        // Paired with the onAppBackgrounded call in onPaywallResult when this screen returns.
        App.getInstance().onAppForegrounded();
        PaywallSetup paywallSetup = monetization.PaywallSetupFactory.create(this, fallback, scene, layout, allowDismiss);
        paywallLauncher.launch(paywallSetup);
    }

    /**
     * The id is passed on as the offering to launchPaywallForProduct, together with the looked-up
     * product, or null when none was found.
     */
    protected void showProductDialog(String productId) {
        fetchProduct(productId, product -> launchPaywallForProduct(productId, product));
    }

    /**
     * The themes offering is the value applyRemoteConfig stored from revenue_cat_offering_themes.
     */
    protected void showThemesPurchaseDialog() {
        showPurchaseDialog(AppPreferences.getRevenueCatOfferingThemes());
    }

    /**
     * Logs the themes dialog event for any id passed in, then runs the same lookup as
     * showProductDialog.
     */
    protected void showPurchaseDialog(String productId) {
        App.getAnalytics().logEvent("opened_get_all_the_themes_purchase_dlg");
        showProductDialog(productId);
    }

    /**
     * Skipped once the activity is finishing or destroyed. forceUpdate goes into the entitlements
     * query; onPurchaseCheckResult passes false.
     */
    protected void loadPurchases(boolean forceUpdate) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        MetaDataReader.
            execute(this, PurchasesHolder.Companion.get(this).getActiveEntitlementsUseCase(),
                new GetActiveEntitlementsUseCaseParams(forceUpdate),
                (purchases, error) -> onPurchasesLoaded(purchases, error));
    }

    /**
     * Same flow as showPurchaseDialog but logs the go-pro event; showPaywallWithSetup also uses it
     * as the fallback for a null setup.
     */
    public void showGoProPurchaseDialog(String productId) {
        App.getAnalytics().logEvent("opened_go_pro_purchase_dialog");
        showProductDialog(productId);
    }

    /**
     * The content view must be set before the overlay step, because the overlay attaches to the
     * first child of android.R.id.content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getLayoutResId();
        if (layout != 0) {
            try {
                setContentView(layout);
                ButterKnife.bind(this);
            } catch (Exception ex) {
                // A layout or binding failure is only logged; the activity keeps running without
                // the bound views.
                AppLog.error("", "Could not to setContentView()", ex);
            }
        }

        try {
            // If this throws, remoteConfig stays null and fetchRemoteConfig reports failure.
            remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
            // In-app defaults until a fetch brings values: a fresh install gets the instrument onboarding.
            remoteConfig.setDefaultsAsync(java.util.Collections.singletonMap("nue_variant", "Selection"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // With no content view, getChildAt(0) returns null, the next line throws, the empty
            // catch swallows it and overlayView stays null.
            final ViewGroup parent = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            overlayView = new View(parent.getContext());
            // Added as the last child so it draws above the layout's children; maximum elevation
            // also lifts it above elevated siblings.
            parent.addView(overlayView);
            // ARGB color: black with alpha 0x90, a translucent dim.
            overlayView.setBackgroundColor(0x90000000);
            // Clickable and focusable so that, while visible, it takes the touches and focus meant
            // for the views underneath.
            overlayView.setClickable(true);
            overlayView.setFocusable(true);
            overlayView.setFocusableInTouchMode(true);
            overlayView.setElevation(Float.MAX_VALUE);

            // Layout params exist once the view has been added, so they can be widened here to
            // fill the parent.
            ViewGroup.LayoutParams params = overlayView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            overlayView.setLayoutParams(params);
            // Starts hidden; no status bar color has been recorded yet, so the color stays
            // unchanged.
            hideOverlay();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the overlay from its parent; an exception, such as a missing parent, is ignored.
        super.onDestroy();
        if (overlayView != null) {
            try {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            } catch (Exception ex) {
                // ignore
            }
            overlayView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops applyRemoteConfig from re-checking trigger events while the screen is in the
        // background.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Trigger events are re-checked on every resume, so a paywall can open each time the
        // screen returns.
        loadEntitlements();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the App object sees foreground and background changes for each
        // visible activity.
        App.getInstance().onAppForegrounded();
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().onAppBackgrounded();
    }

    /**
     * Completion of setConfigSettingsAsync; only on success does the actual fetchAndActivate run,
     * and each failure path reports false.
     */
    private void onRemoteConfigFetched(Task task) {
        if (task.isSuccessful()) {
            remoteConfig.fetchAndActivate().addOnCompleteListener(this::applyRemoteConfig);
        } else {
            onRemoteConfigReady(false);
        }
    }

    /**
     * Each key is read in its own try block, so one bad value skips only that key and leaves its
     * earlier preference as it was. For example, go_pro_variant set to "abc" makes parseInt throw,
     * logs a warning and keeps the stored variant.
     */
    private void applyRemoteConfig(Task task) {
        if (task.isSuccessful()) {

            try {
                // String values are stored exactly as returned, with no trimming or validation.
                String offering = remoteConfig.getString("revenue_cat_offering");
                AppPreferences.setRevenueCatOffering(offering);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read revenue_cat_offering remote config value");
            }

            try {
                String offering = remoteConfig.getString("revenue_cat_offering_themes");
                AppPreferences.setRevenueCatOfferingThemes(offering);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read revenue_cat_offering_themes remote config value");
            }

            try {
                String offering = remoteConfig.getString("revenue_cat_offering_sales");
                AppPreferences.setRevenueCatOfferingSales(offering);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read revenue_cat_offering_sales remote config value");
            }

            try {
                String value = remoteConfig.getString("ad_on_launch");
                AppPreferences.setAdOnLaunch(value);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read ad_on_launch remote config value");
            }

            try {
                String value = remoteConfig.getString("show_app_open_ad_on_foreground");
                // Boolean keys are true only for the exact lowercase string "true"; "TRUE", "yes"
                // or an empty value all store false.
                AppPreferences.setAppOpenAdOnForeground(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read show_app_open_ad_on_foreground remote config value");
            }

            try {
                String value = remoteConfig.getString("show_landing_interstitial");
                AppPreferences.setShowLandingInterstitial(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read show_landing_interstitial remote config value");
            }

            try {
                String value = remoteConfig.getString("show_landing_native_ad");
                AppPreferences.setShowLandingNativeAd(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read show_landing_native_ad remote config value");
            }

            try {
                String value = remoteConfig.getString("tuner_bottom_ad");
                // Numeric keys fall back to a default when empty; here an empty value stores 0.
                AppPreferences.setMainBottomAd(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read tuner_bottom_ad remote config value");
            }

            try {
                String value = remoteConfig.getString("show_themes_native_ad");
                AppPreferences.setShowThemesNativeAd(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read show_themes_native_ad remote config value");
            }

            try {
                String value = remoteConfig.getString("show_metronome_bottom_native_ad");
                AppPreferences.setShowMetronomeBottomNativeAd(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read show_metronome_bottom_native_ad remote config value");
            }

            try {
                String value = remoteConfig.getString("show_practice_sessions_bottom_banner");
                AppPreferences.setShowPracticeSessionsBottomBanner(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read show_practice_sessions_bottom_banner remote config value");
            }

            try {
                String value = remoteConfig.getString("smart_segmented_ad_or_paywall");
                AppPreferences.setSmartSegmentedAdOrPaywall(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read smart_segmented_ad_or_paywall remote config value");
            }

            try {
                String value = remoteConfig.getString("landing_native_ad_unit");
                AppPreferences.setLandingNativeAdUnit(value);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read landing_native_ad_unit remote config value");
            }

            try {
                String value = remoteConfig.getString("tuner_bottom_ad_unit");
                AppPreferences.setTunerBottomAdUnit(value);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read tuner_bottom_ad_unit remote config value");
            }

            try {
                String value = remoteConfig.getString("nue_variant");
                AppPreferences.setNueVariant(value);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read nue_variant remote config value");
            }

            try {
                String value = remoteConfig.getString("go_pro_variant");
                // An empty value stores 3, unlike the sales and first-start variants below, which
                // default to 0.
                AppPreferences.setGoProVariant(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 3);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read go_pro_variant remote config value");
            }

            try {
                String value = remoteConfig.getString("go_pro_variant_regular");
                AppPreferences.setGoProVariantRegular(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 3);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read go_pro_variant_regular remote config value");
            }

            try {
                String value = remoteConfig.getString("go_pro_variant_on_first_start");
                AppPreferences.setGoProVariantOnFirstStart(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read go_pro_variant_on_first_start remote config value");
            }

            try {
                String value = remoteConfig.getString("go_pro_variant_sales");
                AppPreferences.setGoProVariantSales(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read go_pro_variant_sales remote config value");
            }

            try {
                String value = remoteConfig.getString("sales_shown_after_hours");
                AppPreferences.setSalesShownAfterHours(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read sales_shown_after_hours remote config value");
            }

            try {
                String value = remoteConfig.getString("metronome_version");
                AppPreferences.setMetronomeVersion(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read metronome_version remote config value");
            }

            try {
                String value = remoteConfig.getString("games_features_version");
                AppPreferences.setGamesFeaturesVersion(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read games_features_version remote config value");
            }

            try {
                String value = remoteConfig.getString("in_app_review_variant");
                AppPreferences.setInAppReviewVariant(value);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read in_app_review_variant remote config value");
            }

            try {
                String value = remoteConfig.getString("ratings_reviews_begins_to_show");
                AppPreferences.setRatingsReviewsBeginsToShow(value);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read in_app_review_variant remote config value");
            }

            try {
                String value = remoteConfig.getString("show_video_tutorial");
                AppPreferences.setShowVideoTutorial(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read show_video_tutorial remote config value");
            }

            try {
                String value = remoteConfig.getString("cross_sell_dialog_mode");
                AppPreferences.setCrossSellDialogMode(value);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read cross_sell_dialog_mode remote config value");
            }

            try {
                // Applied to PerformanceMonitor right away; the inner try keeps a monitor failure
                // from being reported as a config read failure.
                String value = remoteConfig.getString("track_performance");
                AppPreferences.setTrackPerformance(!TextUtils.isEmpty(value) && value.equals("true"));
                try {
                    PerformanceMonitor.getInstance().setCollectionEnabled(AppPreferences.isTrackPerformance());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read track_performance remote config value");
            }

            try {
                String value = remoteConfig.getString("amplitude_sdk_on");
                AppPreferences.setAmplitudeSdkOn(!TextUtils.isEmpty(value) && value.equals("true"));
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read amplitude_sdk_on remote config value");
            }

            try {
                String value = remoteConfig.getString("experiment_group");
                AppPreferences.setExperimentGroup(value);
            } catch (Exception ex) {
                AppLog.warn("", "Cannot read experiment_group remote config value");
            }

            // Initializes Amplitude once, after its flag is stored; turning the flag off later
            // does not shut down an initialized helper here.
            if (AppPreferences.isAmplitudeSdkOn() && !com.ralletix.dsp.datuner.utils.AmplitudeHelper.isInitialized()) {
                com.ralletix.dsp.datuner.utils.AmplitudeHelper.init(this);
            }

            try {
                // Only logs; an empty or unreadable self_check value is logged as a failure and
                // changes no state.
                String selfCheckData = remoteConfig.getString("self_check");

                if (!selfCheckData.isEmpty()) {
                    Log.i("Self-check", "Remote Config: " + selfCheckData);
                } else {
                    Log.e("Self-check", "Remote Config: Failed");
                }
            } catch (Exception ex) {
                Log.e("Self-check", "Remote Config: Failed");
            }

            // Runs after all preferences are written, so paywall config built from remoteConfig
            // sees the same fetch.
            monetization.PaywallRemoteConfig.update(this, remoteConfig);

            // New config can change the trigger event list, so the events are checked again while
            // the screen is visible.
            if (resumed) {
                loadEntitlements();
            }
        }

        // Runs for failed tasks too. getResult on a failed task throws and leaves updated false; a
        // successful fetch whose values were already active also returns false, so
        // onRemoteConfigReady receives false even then.
        boolean updated = false;
        try {
            updated = (Boolean) task.getResult();
        } catch (Exception ex) {
            AppLog.warn("", "Cannot get remote config updated status");
        }
        onRemoteConfigReady(task.isSuccessful() && updated);
    }

    /**
     * An error or an empty list gives the callback null; a null list with no error never calls the
     * callback; otherwise only the first product is delivered.
     */
    private static void deliverFirstProduct(androidx.core.util.Consumer<StoreProduct> callback, List<StoreProduct> products, Exception error) {
        if (error != null) {
            callback.accept(null);
            return;
        }
        if (products != null) {
            if (products.size() > 0) {
                callback.accept(products.get(0));
            } else {
                callback.accept(null);
            }
        }
    }

    /**
     * On error the overlay is hidden and nothing is reloaded; otherwise entitlements are reloaded
     * without a forced update, and onPurchasesLoaded hides the overlay.
     */
    private void onPurchaseCheckResult(PurchaseCheck result, Exception error) {
        if (error != null) {
            App.getAnalytics().logException(error);
            hideOverlay();
            return;
        }
        loadPurchases(false);
    }

    /**
     * Remembers the product so a later entitlement load can track the purchase; a null product
     * sends a null product id to the paywall use case.
     */
    private void launchPaywallForProduct(String offering, StoreProduct product) {
        pendingProduct = product;
        MetaDataReader.
            execute(this, PurchasesHolder.Companion.get(this).getPaywallUseCase(),
                new GetPaywallUseCaseParams(this, offering, product != null ? product.getId() : null),
                (purchase, error) -> onPurchaseCheckResult(purchase, error));
    }

    private void onPurchasesLoaded(List<PurchaseItem> purchases, Exception error) {
        // Hidden first so every exit path, error or success, removes the dim overlay.
        hideOverlay();
        if (error != null) {
            App.getAnalytics().logException(error);
            onPurchasesReady(false);
            return;
        }
        // A null list with no error returns before any flag is written and without calling
        // onPurchasesReady.
        if (purchases == null) {
            return;
        }
        boolean pro = false;
        boolean theme = false;
        // Entitlement ids match case-insensitively; with several pro entries, the product of the
        // last one becomes the stored SKU.
        for (PurchaseItem purchase : purchases) {
            if ("pro".equalsIgnoreCase(purchase.getEntitlementId())) {
                pro = true;
                AppPreferences.setProSku(purchase.getProductId());
            }
            if ("themes".equalsIgnoreCase(purchase.getEntitlementId())) {
                theme = true;
            }
        }
        if (!pro) {
            AppPreferences.setProSku(null);
        }
        // Overwrites the permanent pro flag with the store's answer, replacing a value set by
        // handlePaywallResult; the temporary rewarded unlock is a separate preference left
        // untouched.
        AppPreferences.setProUnlocked(pro);
        App.getAnalytics().setProUser(pro);

        // themes
        AppPreferences.setThemesPurchased(theme);

        // The pending product is tracked only when pro was found, and is cleared either way, so it
        // is tracked at most once.
        if (pendingProduct != null) {
            if (pro) {
                UiUtils.trackPurchase(pendingProduct, App.getAnalytics());
            }
            pendingProduct = null;
        }

        AppOpenManager appOpenManager = App.getAppOpenManager();
        if (appOpenManager != null) {
            // App-open ads are turned off for pro users or when the remote flag is false, and
            // turned on otherwise.
            if (pro || !AppPreferences.isAppOpenAdOnForeground()) {
                appOpenManager.disable();
            } else {
                if (AppPreferences.isAppOpenAdOnForeground()) {
                    appOpenManager.enable();
                }
            }
        }

        onPurchasesReady(true);
    }

    /**
     * Uses the DEFAULT placement with source "event" and does nothing when no paywall is
     * configured.
     */
    private void showPaywallEvent() {
        monetization.PaywallConfig.Paywall setup = monetization.PaywallConfig.getPaywall(this, monetization.PaywallConfig.Placement.DEFAULT);
        if (setup != null) {
            showPaywall(setup, "event");
        }
    }

    private void loadEntitlements() {
        // A comma-separated list from remote config: "a,b" becomes ["a","b"], an empty value gives
        // an empty array, and spaces are not trimmed, so "a, b" yields " b".
        String entitlementsId = monetization.PaywallRemoteConfig.getTriggerEvents(this);

        App.getAnalytics().checkTriggerEvents(
                !TextUtils.isEmpty(entitlementsId) ? entitlementsId.split(",") : new String[0],
                this::showPaywallEvent);
    }
}
