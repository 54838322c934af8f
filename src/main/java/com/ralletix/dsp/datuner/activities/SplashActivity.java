/*
 * Drives the launch screen and decides what the user sees before MainActivity opens. Startup is
 * deferred through StartupTasks, and then two gates must close: remote config and consent. After
 * that, continueIfReady walks a fixed order: checkpoint prompts, the instrument walkthrough, an
 * on-open popup or paywall, a launch ad, and finally goToMain. The boolean fields carry progress
 * across the asynchronous ad, launcher and config callbacks, and every listener routes back into
 * showAdsInSequence so each path ends in navigation. Navigation waits for onResume, and
 * popupShowing is kept across recreation in the saved-state bundle.
 */
package com.ralletix.dsp.datuner.activities;

import kotlin.Unit;

import app.ads.AdUnitIds;

import ads.InterstitialAdWrapper;
import ads.InterstitialManager;
import ads.RewardedAdRegistry;
import ads.RewardedAdWrapper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.splashscreen.SplashScreen;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.ads.AppOpenManager;
import com.ralletix.dsp.datuner.utils.DeepLinkAction;
import com.ralletix.dsp.datuner.utils.InAppReviewHelper;
import com.ralletix.dsp.datuner.utils.StartupTasks;
import com.cyrolin.dsp.datuna.R;
import com.belnovik.billing.paywall.model.PaywallSetup;

import monetization.PaywallSetupFactory;
import popups.PopupManager;
import app.prefs.AppPreferences;
import app.paywall.support.PurchasesHolder;

import java.util.List;
import java.util.Locale;

import consent.ConsentHelper;

import app.paywall.PreloadPaywallUseCaseParams;

import usecase.MetaDataReader;

public class SplashActivity extends IapBaseActivity {

    /**
     * Format pattern for the one-time flag; isRemoteConfigLoaded and markRemoteConfigLoaded fill
     * it with the same number, so they read and write the same key.
     */
    private static final String PREFS_KEY_REMOTE_CONFIG_LOADED = "PREFS_KEY_REMOTE_CONFIG_LOADED_%d";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; tryShowAd shows no prompt while the last
     * recorded crash falls inside this window.
     */
    private static final long AD_COOLDOWN_MS = 24 * 60 * 60 * 1000L;
    private static final String STATE_POPUP_SHOWING = "STATE_IS_SHOWING_POPUP";

    @BindView(R.id.loadingAnimation)
    LottieAnimationView mLoadingAnimation;
    @BindView(R.id.root)
    View mRoot;

    /**
     * configReady and consentDone are the two gates continueIfReady requires before doing
     * anything; resumed mirrors onResume/onPause and gates both navigation and showing loaded ads.
     */
    private boolean configReady, consentDone, resumed;
    /**
     * pendingNavigation remembers a goToMain that arrived while paused; popupReady and
     * forcedPopupChecked must both be true before showForcedPopupIfReady shows pendingPopup.
     */
    private boolean pendingNavigation, popupShowing, popupReady, forcedPopupChecked;
    /**
     * interstitialShown allows at most one successful tryShowAd per activity instance;
     * contentInitialized stops initViews from running twice and ends the system splash hold.
     */
    private boolean interstitialShown, contentInitialized;
    private PopupManager.Popup pendingPopup;
    private AppOpenManager appOpenManager;
    /**
     * Holds whichever InterstitialManager was created last, for the preload ad or the launch ad,
     * so listeners can show it and onDestroy can destroy it.
     */
    private InterstitialManager paywall;

    /**
     * Opens SelectInstrumentActivity and ignores its result; returning always re-enters
     * continueIfReady, which by then skips the walkthrough because launchOnboarding cleared its
     * preference.
     */
    private final ActivityResultLauncher<Void> mLauncher =
            registerForActivityResult(new ActivityResultContract<Void, Void>() {
                @Override
                @NonNull
                public Intent createIntent(@NonNull Context context, Void input) {
                    return SelectInstrumentActivity.createIntent(SplashActivity.this);
                }

                @Override
                public Void parseResult(int resultCode, Intent intent) {
                    return null;
                }
            }, (v) -> {
                onLaunchResult(v);
            });

    /**
     * Defaults to false, so on a first run onCreateDeferred fetches remote config instead of
     * treating it as ready.
     */
    private static boolean isRemoteConfigLoaded(@NonNull Context childContext) {
        SharedPreferences prefs = childContext.getSharedPreferences("SplashActivity", MODE_PRIVATE);
        return prefs.getBoolean(String.format(Locale.US, PREFS_KEY_REMOTE_CONFIG_LOADED, 463), false);
    }

    /**
     * Repeated consent callbacks are ignored, so continueIfReady is triggered at most once from
     * here.
     */
    private void onConsentGranted() {
        if (!consentDone) {
            consentDone = true;
            continueIfReady();
        }
    }

    // ── Step 1: Post-splash screen deferred initialisation

    private Runnable startupRunnable;

    @Override
    protected int getLayoutResId() {
        return 0; // the layout is set in initViews
    }

    @Override
    protected void onEntitlementsChanged() {
        // An entitlement change skips any remaining popup or ad steps and heads for the prompt
        // checkpoints and navigation.
        showAdsInSequence();
    }

    @Override
    protected void onRemoteConfigReady(boolean hasUpdates) {
        super.onRemoteConfigReady(hasUpdates);
        // Config can arrive after the screen is closing; continuing then would start ads or
        // navigation on a dead activity.
        if (isFinishing() || isDestroyed()) return;
        // The flag is stored only when the fetch reported updates; a fetch without updates leaves
        // it unset, so the next fresh launch fetches again.
        if (hasUpdates) {
            markRemoteConfigLoaded(this);
        }
        if (!configReady) {
            configReady = true;
            continueIfReady();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen library needs this before super.onCreate so the system splash is
        // attached to this activity.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        appOpenManager = App.getAppOpenManager();
        if (appOpenManager != null) {
            // App-open ads are held back while the launch flow runs; goToMain resumes them only
            // for non-pro users with foreground app-open ads enabled.
            appOpenManager.pauseAutoShow();
        }
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        window.setNavigationBarColor(Color.BLACK);
        // Kept in a field so onDestroy can withdraw the task if the activity dies before
        // StartupTasks runs it.
        startupRunnable = () -> onStartupReady(splashScreen, savedInstanceState);
        StartupTasks.runWhenReady(startupRunnable);
    }

    private void onStartupReady(SplashScreen splashScreen, Bundle savedInstanceState) {
        onCreateDeferred(splashScreen, savedInstanceState);
    }

    // ── Step 2: Continue startup
    private void continueStartup() {
        // Same guard as in showPreloadAd and showAppOpenAd, so whichever path runs first inflates
        // the layout once.
        if (!contentInitialized) {
            initViews();
            contentInitialized = true;
        }
        fetchRemoteConfig();
    }

    /**
     * Completion callback passed to MetaDataReader.execute in launchGoPro; it ignores both
     * arguments and always moves on to the forced popup check.
     */
    private void onPreloadFailed(Unit result, Exception exception) {
        checkForcedPopup();
    }

    // ── Step 3: Forced popup ───────────────────────────────────────────

    private void checkForcedPopup() {
        // Pro users never see the forced popup, even if one was selected before the unlock.
        if (AppPreferences.isProUnlocked()) {
            showAdsInSequence();
            return;
        }
        // Only the first call reaches showForcedPopupIfReady; later calls from other load
        // callbacks do nothing unless the user is pro.
        if (!forcedPopupChecked) {
            forcedPopupChecked = true;
            showForcedPopupIfReady();
        }
    }

    private void launchGoPro() {
        // go_pro2 and go_pro3 preload a rewarded ad when remote config names a placement, and go
        // straight to the popup check when it does not. Any other placement preloads a paywall
        // through the purchases use case. Every branch ends in checkForcedPopup.
        final String placement = pendingPopup.placement;
        if ("go_pro2".equalsIgnoreCase(placement)) {
            String rewardedPlacement = GoPro2Activity.getRewardedPlacement(getRemoteConfig());
            if (rewardedPlacement != null) {
                RewardedAdRegistry.create(this, rewardedPlacement, new RewardedAdWrapper.RewardedListenerAdapter() {
                    @Override
                    public void onShowFinished(boolean shown) {
                    }

                    @Override
                    public void onLoadFinished(boolean loaded) {
                        checkForcedPopup();
                    }
                });
            } else {
                checkForcedPopup();
            }
        } else if ("go_pro3".equalsIgnoreCase(placement)) {
            String rewardedPlacement = GoPro3Activity.getRewardedPlacement(getRemoteConfig());
            if (rewardedPlacement != null) {
                RewardedAdRegistry.create(this, rewardedPlacement, new RewardedAdWrapper.RewardedListenerAdapter() {
                    @Override
                    public void onShowFinished(boolean shown) {
                    }

                    @Override
                    public void onLoadFinished(boolean loaded) {
                        checkForcedPopup();
                    }
                });
            } else {
                checkForcedPopup();
            }
        } else {
            PaywallSetup setup = PaywallSetupFactory.create(this, AppPreferences.getRevenueCatOffering(), "preload", placement, false);
            MetaDataReader.execute(this, PurchasesHolder.Companion.getInstance(this).getPreloadPaywallUseCase(), new PreloadPaywallUseCaseParams(placement, setup, true), this::onPreloadFailed);
        }
    }

    private void onLaunchResult(Void v) {
        continueIfReady();
    }

    private static void markRemoteConfigLoaded(@NonNull Context childContext) {
        SharedPreferences prefs = childContext.getSharedPreferences("SplashActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(String.format(Locale.US, PREFS_KEY_REMOTE_CONFIG_LOADED, 463), true);
        editor.apply();
    }

    private boolean isAppOpenEnabled() {
        // True unless the launch-ad setting is "Off" in any letter case or the user is pro; for
        // example "AppOpen" with no pro unlock gives true.
        return !"Off".equalsIgnoreCase(AppPreferences.getAdOnLaunch()) && !AppPreferences.isProUnlocked();
    }

    private boolean isNueEnabled() {
        return AppPreferences.getShouldShowInstrumentWalkthrough();
    }

    private void initViews() {
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);
        // The animation loads asynchronously; the listener applies it once parsing finishes.
        LottieCompositionFactory.fromRawRes(this, R.raw.loading_animation)
                .addListener(this::applyLoadingComposition);
    }

    private void applyLoadingComposition(LottieComposition composition) {
        // The composition can finish loading after the activity has closed, when the bound views
        // must not be touched.
        if (isFinishing() || isDestroyed()) return;
        mLoadingAnimation.setComposition(composition);
        mRoot.setBackgroundResource(R.color.splash_bg);
    }

    private void launchOnboarding() {
        // Cleared before launching so the walkthrough runs once; when the launcher returns,
        // continueIfReady sees isNueEnabled as false and moves on.
        AppPreferences.setShouldShowInstrumentWalkthrough(false);
        mLauncher.launch(null);
        // Saved in onSaveInstanceState; after recreation onCreateDeferred skips continueIfReady
        // while this is true and waits for the launcher or paywall result.
        popupShowing = true;
    }

    private void showForcedPopup(@NonNull PopupManager.Popup popup) {
        if (isFinishing() || isDestroyed()) return;
        showPaywall(popup, "forced_popup");
        popupShowing = true;
    }

    private boolean tryShowAd(@NonNull String checkpoint, @NonNull Runnable resume) {
        // Example: a crash recorded two hours ago gives 7,200,000 ≤ 86,400,000, so wasCrash is
        // true and no prompt is shown.
        boolean wasCrash = (System.currentTimeMillis() - AppPreferences.getCrashedLastTime()) <= AD_COOLDOWN_MS;
        if (!wasCrash && !interstitialShown) {
            // A true result means a prompt is showing and resume will run once it closes, so the
            // caller stops and resume re-enters the same flow.
            if (InAppReviewHelper.maybeShowRating(this, checkpoint, resume)) {
                interstitialShown = true;
                return true;
            }
        }
        return false;
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private void goToMain() {
        if (isFinishing() || isDestroyed()) return;
        // Starting MainActivity while paused is deferred; onResume replays the call.
        if (!resumed) {
            pendingNavigation = true;
            return;
        }
        if (appOpenManager != null) {
            // The listener is cleared so app-open callbacks no longer reach this finishing
            // activity.
            appOpenManager.setListener(null);
            if (!AppPreferences.isProUnlocked() && AppPreferences.isAppOpenAdOnForeground()) {
                appOpenManager.resumeAutoShow();
            }
        }
        startActivity(MainActivity.createIntent(this));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private void onCreateDeferred(SplashScreen splashScreen, Bundle savedInstanceState) {
        // On a fresh start, config is fetched only if it has never loaded and consent is requested
        // only if it is missing; otherwise each gate is marked done at once.
        if (savedInstanceState == null) {
            if (!isRemoteConfigLoaded(this)) {
                continueStartup();
            } else configReady = true;
            if (!isConsentGiven(this)) {
                requestConsent();
            } else consentDone = true;
        } else {
            // Restore mode — consent and config are already done
            configReady = true;
            consentDone = true;
        }

        loadPurchases(false);

        // Deep links are read from the launch intent only once; onNewIntent handles any later
        // intents.
        if (savedInstanceState == null) {
            handleDeepLink(getIntent());
        }

        popupShowing = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_POPUP_SHOWING, false);

        // When a popup or walkthrough was showing before recreation, its result callback resumes
        // the flow instead.
        if (!popupShowing) {
            continueIfReady();
        }
        // Tutorials are switched off once config has loaded before or when PopupManager says to
        // skip them.
        if (configReady || PopupManager.shouldSkipTutorials(this)) {
            AppPreferences.setShouldShowInstrumentWalkthrough(false);
            AppPreferences.setShouldShowVideoTutorial(false);
        }
        // The system splash stays up until this screen shows its own content.
        splashScreen.setKeepOnScreenCondition(() -> !contentInitialized);
    }

    private void requestConsent() {
        ConsentHelper.requestConsent(this, App.getAnalytics(), this::onConsentGranted);
    }

    /**
     * After the preload ad loads, it is shown only while resumed; if the activity is paused the
     * flow moves on to the checkpoints. A failed load marks the popup ready and tries the forced
     * popup instead. A pro unlock skips both.
     */
    private class PreloadAdListener extends InterstitialAdWrapper.InterstitialListenerAdapter {
        @Override
        public void onLoadFinished(boolean loaded) {
            if (isFinishing() || isDestroyed()) return;
            if (AppPreferences.isProUnlocked()) {
                SplashActivity.this.showAdsInSequence();
                return;
            }
            if (loaded) {
                if (resumed) {
                    paywall.show(SplashActivity.this);
                } else {
                    SplashActivity.this.showAdsInSequence();
                }
            } else {
                SplashActivity.this.popupReady = true;
                SplashActivity.this.showForcedPopupIfReady();
            }
        }

        @Override
        public void onShowFinished(boolean exception) {
            // Every end of the shown ad, whatever the flag, moves on to the checkpoints and
            // navigation.
            if (isFinishing() || isDestroyed()) return;
            SplashActivity.this.showAdsInSequence();
        }
    }

    private void showPreloadAd() {
        if (!contentInitialized) {
            initViews();
            contentInitialized = true;
        }
        // The flow continues only through PreloadAdListener callbacks; the manager is kept in
        // paywall for showing and cleanup.
        paywall = new InterstitialManager(this, AdUnitIds.PRELOADER_AD_UNIT_ID, new PreloadAdListener());
    }

    private class PaywallAdListener extends InterstitialAdWrapper.InterstitialListenerAdapter {
        @Override
        public void onLoadFinished(boolean loaded) {
            if (isFinishing() || isDestroyed()) return;
            // isAppOpenEnabled is checked again because a pro unlock or setting change may have
            // happened while the ad loaded.
            if (resumed && loaded && SplashActivity.this.isAppOpenEnabled()) {
                paywall.show(SplashActivity.this);
            } else {
                SplashActivity.this.showAdsInSequence();
            }
        }

        @Override
        public void onShowFinished(boolean exception) {
            if (isFinishing() || isDestroyed()) return;
            SplashActivity.this.showAdsInSequence();
        }
    }

    /**
     * Mirrors PaywallAdListener but shows through the shared AppOpenManager instead of an
     * interstitial.
     */
    private class AppOpenAdListener extends InterstitialAdWrapper.InterstitialListenerAdapter {
        @Override
        public void onLoadFinished(boolean loaded) {
            if (isFinishing() || isDestroyed()) return;
            if (resumed && loaded && SplashActivity.this.isAppOpenEnabled()) {
                App.getAppOpenManager().showAd();
            } else {
                SplashActivity.this.showAdsInSequence();
            }
        }

        @Override
        public void onShowFinished(boolean exception) {
            if (isFinishing() || isDestroyed()) return;
            SplashActivity.this.showAdsInSequence();
        }
    }

    private void showAppOpenAd() {
        if (!contentInitialized) {
            initViews();
            contentInitialized = true;
        }
        // AppOpen mode uses the shared AppOpenManager. Any other non-Off value loads an
        // interstitial waterfall of three interstitial units.
        if ("AppOpen".equalsIgnoreCase(AppPreferences.getAdOnLaunch())) {
            if (appOpenManager != null) {
                appOpenManager.setListener(new AppOpenAdListener());
                appOpenManager.showAd();
            } else {
                showAdsInSequence();
            }
        } else {
            paywall = new InterstitialManager(this, AdUnitIds.INTERSTITIAL_AD_UNIT_ID, AdUnitIds.PRELOADER_AD_UNIT_ID, AdUnitIds.interstitialAdUnitId, new PaywallAdListener());
        }
    }

    private void showAdsInSequence() {
        // Because interstitialShown allows one prompt, the re-entry after a shown prompt fails
        // both checks and reaches goToMain.
        if (tryShowAd("AfterPaywall", this::showAdsInSequence)) return;
        if (tryShowAd("DayAfterFirstOpen", this::showAdsInSequence)) return;
        goToMain();
    }

    private void continueIfReady() {
        // Both the config and consent callbacks call here; only the second of them gets past this
        // check.
        if (!configReady || !consentDone) return;
        // In Selection or Off variants, the walkthrough and its two prompt checkpoints come before
        // the paywall step.
        if (isSelectionMode()) {
            if (tryShowAd("BeforeNue", this::continueIfReady)) return;
            if (isNueEnabled()) {
                launchOnboarding();
                return;
            }
            if (tryShowAd("AfterNue", this::continueIfReady)) return;
        }
        if (tryShowAd("BeforePaywall", this::continueIfReady)) return;
        // An on-open popup is chosen only for non-pro users; a null result falls through to the
        // launch ad.
        pendingPopup = !AppPreferences.isProUnlocked() ? PopupManager.getPopup(this, PopupManager.Trigger.ON_OPEN) : null;
        if (pendingPopup != null) {
            // Paywall-only popups, or any popup when smart segmentation is off, are ready at once;
            // otherwise the preload ad listener decides when the popup becomes ready.
            if (PopupManager.isPaywallOnly(pendingPopup) || !AppPreferences.isSmartSegmentedAdOrPaywall())
                popupReady = true;
            else
                showPreloadAd();
            // Runs in both cases; checkForcedPopup then shows the popup once popupReady is also
            // set.
            launchGoPro();
            return;
        }
        if (isAppOpenEnabled()) {
            showAppOpenAd();
            return;
        }
        showAdsInSequence();
    }

    private void showForcedPopupIfReady() {
        // forcedPopupChecked comes from checkForcedPopup and popupReady from continueIfReady or a
        // failed preload; either path may finish first, and the popup shows only after both.
        if (forcedPopupChecked && popupReady) showForcedPopup(pendingPopup);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, SplashActivity.class);
    }

    private void handleDeepLink(Intent intent) {
        if (isFinishing() || isDestroyed()) return;
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            List<String> segments = data.getPathSegments();
            // Example: a VIEW intent with path /app/open_paywall/promo gives segments [app,
            // open_paywall, promo]; the second-to-last matches, so "promo" is stored as the
            // pending paywall.
            if (segments.size() > 1 && segments.get(segments.size() - 2).equalsIgnoreCase("open_paywall")) {
                String paywall = data.getLastPathSegment();
                if (!TextUtils.isEmpty(paywall)) {
                    App.getInstance().setPendingPaywall(DeepLinkAction.DEEP_LINK, paywall);
                }
            }
        }
    }

    private static boolean isConsentGiven(@NonNull Context childContext) {
        return ConsentHelper.hasConsent(childContext);
    }

    private boolean isSelectionMode() {
        String variant = AppPreferences.getNueVariant();
        // The variant "Off" is also treated as selection mode, so its walkthrough is governed only
        // by the walkthrough preference.
        return "Selection".equalsIgnoreCase(variant) || "Off".equalsIgnoreCase(variant);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (startupRunnable != null) {
            // Stops a startup callback queued in onCreate from running against a destroyed
            // activity.
            StartupTasks.removeTask(startupRunnable);
        }
        if (paywall != null) {
            paywall.destroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (pendingNavigation) {
            pendingNavigation = false;
            goToMain();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateDeferred tell after recreation that a popup or walkthrough was already on
        // screen.
        outState.putBoolean(STATE_POPUP_SHOWING, popupShowing);
    }
}
