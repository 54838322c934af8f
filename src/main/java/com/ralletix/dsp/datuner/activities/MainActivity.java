/*
 * Hosts the app's screens as fragments in one content container and keeps the toolbar title
 * matched to whichever screen is on top. onCreate sends the user to the splash, permission or
 * theme-preparation activity when a start-up condition fails. Otherwise it loads DspParams from
 * saved settings, applies the theme colors and shows the landing screen. On each resume, and when
 * purchases become ready, it recreates itself if the themes-unlock state has changed since
 * creation; if not, it shows at most one start-up dialog or opens a billing connection that only
 * shows in-app messages. At the root screen, back leads to a cross-sell dialog, a cross-promo ad
 * or closing the app.
 */
package com.ralletix.dsp.datuner.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResult;
import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.fragments.LandingFragment;
import com.ralletix.dsp.datuner.fragments.MetronomeFragment;
import com.ralletix.dsp.datuner.fragments.PracticeSessionsFragment;
import com.ralletix.dsp.datuner.fragments.ThemesFragment;
import com.ralletix.dsp.datuner.fragments.TunerFragment;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.BackgroundExecutor;
import com.ralletix.dsp.datuner.utils.ExitHandler;
import com.ralletix.dsp.datuner.utils.InAppReviewHelper;
import com.ralletix.dsp.datuner.utils.StartupTasks;
import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.utils.ThemeManager;
import com.cyrolin.dsp.datuna.R;
import com.cyrolin.dsp.dspnative.NativeMethods;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.belnovik.billing.paywall.model.PaywallSetup;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import crosspromo.CrossPromoAd;
import monetization.PaywallConfig;
import crosspromoevents.CrossPromoListener;
import crosssell.CrossSellDialog;
import crosssellevents.CrossSellListener;
import paywall.PaywallLanguage;
import monetization.PaywallSetupFactory;
import usecase.MetaDataReader;
import app.paywall.PreloadPaywallUseCaseParams;
import kotlin.Unit;
import app.prefs.AppPreferences;
import app.prefs.PreferencesBinder;
import prompt.LaunchPrompt;
import app.paywall.support.PurchasesHolder;
import settings.SettingsDialog;
import app.settings.SettingsFragment;
import startup.guard.ActivityGuard;
import startup.guard.KeyLoader;
import app.tuning.TuningTables;

public class MainActivity extends ThemedActivity
    implements
        DspParams.ParamListener,
        CrossPromoListener,
        CrossSellListener {

  /**
   * Each constant's name is the fragment tag that the show methods set and that updateToolbarTitle
   * matches to pick a title.
   */
  private enum Screen {
    LANDING(0),
    TUNER(0x1),
    METRONOME(0x2),
    THEMES(0x3),
    PRACTICE_SESSIONS(0x4),
    SETTINGS(0x5);

    private int index;
    Screen(int idx) {
      this.index = idx;
    }
  }

  @BindView(R.id.root) View mRoot;
  @BindView(R.id.toolbar) Toolbar mToolbar;

  /**
   * Backs postToUi and postToUiDelayed; runOnUiDelayed sends delayed tasks through here and then
   * hands them to runOnUiThread.
   */
  private final BackgroundExecutor uiDispatcher = new BackgroundExecutor();

  private Context appContext = null;
  private DspParams prefs;
  /**
   * True from onResume, once the theme check passes, until onPause; onPurchasesReady shows
   * start-up dialogs only while it is set.
   */
  private boolean resumed2;
  /**
   * Cleared on every onResume; while set, showStartupDialogs does nothing, so the rate dialog
   * appears at most once per resume.
   */
  private boolean startupDialogShown;
  /**
   * Keeps showStartupDialogs to one billing connection per activity instance.
   */
  private boolean billingStarted;
  /**
   * Set on the first call of showStartupDialogs that passes its guards, so the rate dialog is only
   * considered on that first call.
   */
  private boolean firstResumeDone;
  private boolean crossPromoShown;
  /**
   * isPro holds isProUnlocked and wasPro holds isThemesUnlocked, both read once in onCreate;
   * recreateIfThemeChanged compares wasPro with the live themes-unlock state.
   */
  private boolean isPro;
  private boolean wasPro;
  private Theme theme2;
  /**
   * Saved in the instance state, so a pending paywall is opened once even if the activity is
   * recreated.
   */
  private boolean appLinkHandled;
  /**
   * Set by the constructor to the most recently constructed activity; onPrefChanged schedules its
   * reload through it.
   */
  private static MainActivity instance;
  /**
   * Set when onCreate forwards to another activity before registering with AppLog, so onDestroy
   * skips unregistering.
   */
  private boolean launchedOtherActivity;

  /**
   * Registered as a field initializer because launchers must be registered before the activity
   * starts; the granted flag goes to onPermissionResult, which does nothing with it.
   */
  private final ActivityResultLauncher<String> notificationPermissionLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestPermission(), granted -> onPermissionResult(granted));

  /**
   * Starts LaunchPrompt with threshold 3 and interval 1 only when Google Play services report
   * SUCCESS; any exception, including one from the availability check, is swallowed.
   */
  private void initConsent() {
    try {
      if (GoogleApiAvailability.getInstance()
              .isGooglePlayServicesAvailable(this)
          == ConnectionResult.SUCCESS) {
        LaunchPrompt.with(this)
            .setThreshold(3)
            .setInterval(1)
            .start();
      }
    } catch (Exception e) {
    }
  }

  public MainActivity() {
    instance = this;
  }

  /**
   * Callback for showInAppMessages; it runs c whatever the result is.
   */
  private static void runAfterBilling(Runnable c, InAppMessageResult result) {
    c.run();
  }

  private static void noOp() {}

  private static void onPermissionResult(Boolean granted) {
  }

  /**
   * Runs on the worker thread that onCreate starts and joins; appContext is assigned before that
   * thread starts.
   */
  private void prepareTheme() {
    theme2.prepareForUse(appContext);
  }

  /**
   * Posted two seconds after each resume, so it first checks that the activity is still alive; the
   * second event is logged only for non-pro users.
   */
  private void logMainReady() {
    if (!isFinishing() && !isDestroyed()) {
      App.getAnalytics().logEvent("main_activity_ready_for_inapp_message");
      if (!isPro) {
        App.getAnalytics().logEvent("main_activity_firebase_iam_hook_non_pro");
      }
    }
  }

  private static void onPaywallResult(Unit paywall, Exception err) {}

  /**
   * Each list holds one element, the offering and the current paywall language, so the nested
   * loops preload one paywall per offering-language pair, which is one request here;
   * onPaywallResult discards each result.
   */
  private void preloadPaywalls() {
    List<String> cfgs =
        Lists.newArrayList(
            ImmutableList.copyOf(
                new String[] {AppPreferences.getRevenueCatOffering()}));

    List<String> langs =
        Lists.newArrayList(
            ImmutableList.copyOf(
                new String[] {PaywallLanguage.get(this)}));

    for (String cfg : cfgs) {
      for (String ln : langs) {
        PaywallSetup setup =
            PaywallSetupFactory.create(
                this, cfg, "preload", ln, Boolean.FALSE);

        MetaDataReader.execute(
            this,
            PurchasesHolder.Companion.getInstance(this).getPreloadPaywallUseCase(),
                new PreloadPaywallUseCaseParams(ln, setup, false),
            (pwm, ex) -> onPaywallResult(pwm, ex));
      }
    }
  }

  /**
   * Shows SettingsDialog with no tag; an exception thrown by show is swallowed so a start-up
   * dialog never crashes the activity.
   */
  private void showRateDialog() {
    if (!isFinishing()) {
      try {
        new SettingsDialog().show(getSupportFragmentManager(), null);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Runs on every back-stack change and once in onCreate. The up arrow shows whenever the back
   * stack is non-empty. The title comes from the tag of the last fragment in the manager; the
   * landing tag, an unknown tag or no fragment falls through to the styled app name.
   */
  private void updateToolbarTitle() {
    FragmentManager fm = getSupportFragmentManager();
    List<Fragment> fragments = fm.getFragments();
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(fm.getBackStackEntryCount() > 0);
      SpannableString t = null;
      if (fragments.size() > 0) {
        String tag = fragments.get(fragments.size() - 1).getTag();
        if (Screen.TUNER.name().equals(tag)) {
          t = new SpannableString(getString(R.string.landing_tuner));
        } else if (Screen.METRONOME.name().equals(tag)) {
          t = new SpannableString(getString(R.string.landing_metronome));
        } else if (Screen.THEMES.name().equals(tag)) {
          t = new SpannableString(getString(R.string.landing_themes));
        } else if (Screen.PRACTICE_SESSIONS.name().equals(tag)) {
          t = new SpannableString(getString(R.string.landing_practice));
        } else if (Screen.SETTINGS.name().equals(tag)) {
          t = new SpannableString(getString(R.string.settings));
        }
      }

      if (t == null) {
        String appName = getString(R.string.app_name);
        // The app name is colored in two parts, split at its second capital letter.
        int idx = 0;
        // The search starts at index 1, so the first letter never splits the name; for a name like
        // AbCd, idx is 2, giving Ab in the first color and Cd in the second, and with no later
        // capital idx stays 0 and the whole name takes the second color.
        for (int i = 1; i < appName.length(); i++) {
          if (Character.isUpperCase(appName.charAt(i))) {
            idx = i;
            break;
          }
        }

        t = new SpannableString(appName);
        t.setSpan(new ForegroundColorSpan(theme2.mToolbarLogoPart1ColorInt), 0, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setSpan(new ForegroundColorSpan(theme2.mToolbarLogoPart2ColorInt), idx, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The whole app-name title is sized to 28sp converted to pixels; false tells
        // AbsoluteSizeSpan the size is already in pixels.
        t.setSpan(new AbsoluteSizeSpan(FileUtils.spToPx(28.0F, this), false), 0, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        t.setSpan(new ForegroundColorSpan(theme2.mToolbarTextColorInt), 0, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      ab.setTitle(t);
    }
  }

  /**
   * Static accessor used from the anonymous Runnable in onPrefChanged.
   */
  static DspParams getPrefsOf(MainActivity a) {
    return a.prefs;
  }

  /**
   * Delegates to queryPurchases, which shows in-app messages and then runs c.
   */
  static void acknowledgeThen(MainActivity a, BillingClient client, Runnable c) {
    a.queryPurchases(client, c);
  }

  /**
   * Only API 33 and later need runtime notification permission, and the request is made only while
   * notifications are disabled.
   */
  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    }
  }

  /**
   * Asks Play Billing to show in-app messages of category 2; c runs from the result callback, or
   * at once if the call throws.
   */
  private void queryPurchases(BillingClient client, Runnable c) {
    try {
      client.showInAppMessages(
          this,
          InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(2).build(),
          result -> runAfterBilling(c, result));
    } catch (Exception e) {
      c.run();
    }
  }

  /**
   * Builds a client and connects; both connection callbacks are posted to the main looper. On a
   * successful setup it shows in-app messages, ends the connection and then runs c. On a failed
   * setup or a disconnect it ends the connection and runs c. If building or connecting throws, c
   * runs directly.
   */
  private void startBillingClient(Runnable c) {
    try {
      BillingClient client =
          BillingClient.newBuilder(this)
              .enablePendingPurchases()
              .setListener((g, list) -> onPurchasesUpdated(g, list))
              .build();

      Handler main = new Handler(getMainLooper());
      client.startConnection(
          new BillingClientStateListener() {

            // Used on disconnect; a failure from endConnection is ignored so cb still runs.
            private static void closeQuietlyThen(BillingClient c, Runnable cb) {
              try {
                c.endConnection();
              } catch (Exception e) {
              }
              cb.run();
            }

            private static void closeThen(BillingClient cl, Runnable cb) {
              cl.endConnection();
              cb.run();
            }

            // Response code 0 is the library's OK code; that path returns early because the
            // closeThen chain runs cb after the messages finish, and every other path ends the
            // connection and falls through to run cb once.
            private void handleSetup(BillingResult g, BillingClient cl, Runnable cb) {
              try {
                if (g.getResponseCode() == 0) {
                  acknowledgeThen(MainActivity.this, cl, () -> closeThen(cl, cb));
                  return;
                } else {
                  cl.endConnection();
                }
              } catch (Exception e) {
              }
              cb.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
              main.post(() -> closeQuietlyThen(client, c));
            }

            @Override
            public void onBillingSetupFinished(BillingResult g) {
              main.post(() -> handleSetup(g, client, c));
            }
          });
    } catch (Exception e) {
      c.run();
    }
  }

  private static void onPurchasesUpdated(BillingResult result, List list) {
  }

  /**
   * Returns true after calling recreate so callers stop their work; the new instance reads both
   * unlock states again in onCreate.
   */
  private boolean recreateIfThemeChanged() {
    if (wasPro != isThemesUnlocked()) {
      recreate();
      return true;
    } else {
      return false;
    }
  }

  private void closeApp() {
    ExitHandler.onAppExit(this);
    finish();
  }

  /**
   * NEW_TASK with CLEAR_TASK makes this activity the only one in a fresh task, which drops
   * PreStartActivity or any earlier screen.
   */
  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }

  public static MainActivity getInstance() {
    return instance;
  }

  /**
   * Each resume takes at most one action. On the first qualifying call it shows the rate dialog if
   * SettingsDialog.shouldShow allows it; otherwise it starts billing once, with a no-op callback.
   * firstResumeDone is set even when neither action happens.
   */
  private void showStartupDialogs() {
    if (!isFinishing() && !isDestroyed() && !startupDialogShown) {
      if (!firstResumeDone && SettingsDialog.shouldShow(this)) {
        showRateDialog();
        startupDialogShown = true;
      } else if (!billingStarted) {
        startBillingClient(MainActivity::noOp);
        billingStarted = true;
      }

      firstResumeDone = true;
    }
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_main;
  }

  public void postToUi(Runnable r) {
    if (uiDispatcher != null) {
      uiDispatcher.post(r);
    }
  }

  public void postToUiDelayed(Runnable r, int delay) {
    if (uiDispatcher != null) {
      uiDispatcher.postDelayed(r, delay);
    }
  }

  public void runOnUi(Runnable r) {
    runOnUiDelayed(r, 0);
  }

  /**
   * A delay of zero or less goes straight to runOnUiThread, which runs at once when already on the
   * UI thread; a positive delay waits in uiDispatcher and then hops to the UI thread.
   */
  public void runOnUiDelayed(final Runnable b, int delay) {
    if (delay <= 0) {
      runOnUiThread(b);
    } else {
      postToUiDelayed(
          new Runnable() {
            @Override
            public void run() {
              runOnUiThread(b);
            }
          },
          delay);
    }
  }

  /**
   * Pops every back-stack entry immediately, stopping early if a pop reports nothing popped.
   * Landing is committed without a back-stack entry, so it stays the root and back from it reaches
   * the exit path in onBackPressed.
   */
  public void showLanding() {
    FragmentManager fm = getSupportFragmentManager();
    while (fm.getBackStackEntryCount() > 0 && fm.popBackStackImmediate()) {}

    Fragment fragment = LandingFragment.newInstance();
    fm.beginTransaction().replace(R.id.content, fragment, Screen.LANDING.name()).commit();
  }

  /**
   * Like the other feature screens, it first unwinds to landing and then adds one entry, so it
   * always sits one entry above landing whatever screen was open before.
   */
  public void showMetronome() {
    FragmentManager fm = getSupportFragmentManager();
    while (fm.getBackStackEntryCount() > 0 && fm.popBackStackImmediate()) {}
    Fragment fragment = MetronomeFragment.newInstance();
    fm.beginTransaction()
        .replace(R.id.content, fragment, Screen.METRONOME.name())
        .addToBackStack(null)
        .commit();
  }

  public void showPracticeSessions() {
    FragmentManager fm = getSupportFragmentManager();
    while (fm.getBackStackEntryCount() > 0 && fm.popBackStackImmediate()) {}
    Fragment fragment = PracticeSessionsFragment.newInstance();
    fm.beginTransaction()
        .replace(R.id.content, fragment, Screen.PRACTICE_SESSIONS.name())
        .addToBackStack(null)
        .commit();
  }

  public void showSettings() {
    FragmentManager fm = getSupportFragmentManager();
    while (fm.getBackStackEntryCount() > 0 && fm.popBackStackImmediate()) {}
    Fragment fragment = SettingsFragment.newInstance();
    fm.beginTransaction()
        .replace(R.id.content, fragment, Screen.SETTINGS.name())
        .addToBackStack(null)
        .commit();
  }

  /**
   * After the parent's handling, the theme check runs only if the activity is alive, and start-up
   * dialogs are shown only when no recreate happened and the activity is resumed.
   */
  @Override
  protected void onPurchasesReady(boolean successful) {
    super.onPurchasesReady(successful);
    if (!isFinishing() && !isDestroyed() && !recreateIfThemeChanged() && resumed2) {
      showStartupDialogs();
    }
  }

  public void showThemes() {
    FragmentManager fm = getSupportFragmentManager();
    while (fm.getBackStackEntryCount() > 0 && fm.popBackStackImmediate()) {}

    Fragment fragment = ThemesFragment.newInstance();
    fm.beginTransaction()
        .replace(R.id.content, fragment, Screen.THEMES.name())
        .addToBackStack(null)
        .commit();
  }

  /**
   * frequencyPlot is passed to TunerFragment.newInstance.
   */
  public void showTuner(boolean frequencyPlot) {
    FragmentManager fm = getSupportFragmentManager();
    while (fm.getBackStackEntryCount() > 0 && fm.popBackStackImmediate()) {}

    Fragment fragment = TunerFragment.newInstance(frequencyPlot);
    fm.beginTransaction()
        .replace(R.id.content, fragment, Screen.TUNER.name())
        .addToBackStack(null)
        .commit();
  }

  /**
   * Each cross-promo event is logged once plainly and once with the config id appended, so totals
   * and per-config counts are both kept.
   */
  @Override
  public void onCrossPromoClickedInto(String cfgId) {
    App.getAnalytics().logEvent("cross_promotion_ad_closed_clicked_into");
    App.getAnalytics().logEvent("cross_promotion_ad_closed_clicked_into_" + cfgId);
  }

  @Override
  public void onCrossPromoShown(String cfgId) {
    App.getAnalytics().logEvent("cross_promotion_ad_shown");
    App.getAnalytics().logEvent("cross_promotion_ad_shown_" + cfgId);
  }

  /**
   * The cross-promo ad is only shown from the root back path, so dismissing it finishes the exit.
   */
  @Override
  public void onCrossPromoDismissed(String cfgId) {
    App.getAnalytics().logEvent("cross_promotion_ad_closed_dismissed");
    App.getAnalytics().logEvent("cross_promotion_ad_closed_dismissed_" + cfgId);
    closeApp();
  }

  /**
   * An open settings screen gets the first chance: if syncPendingPrefs returns true, the press is
   * consumed. Next, any back-stack entry is popped. At the root, cross-sell mode All shows the
   * dialog to everyone and NotPro only to non-pro users, both compared case-insensitively. Any
   * other mode shows the cross-promo ad at most once per instance, to non-pro users when rating is
   * disabled; if the ad doesn't show, or doesn't qualify, the app closes.
   */
  @Override
  public void onBackPressed() {
    Fragment settings = getSupportFragmentManager().findFragmentByTag(Screen.SETTINGS.name());
    if (settings instanceof SettingsFragment) {
      if (((SettingsFragment) settings).syncPendingPrefs()) {
        return;
      }
    }
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStack();
    } else {
      String mode = AppPreferences.getCrossSellDialogMode();
      if ("All".equalsIgnoreCase(mode)
          || ("NotPro".equalsIgnoreCase(mode) && !isPro)) {
        CrossSellDialog
                .newInstance(
                    "com.cyrolin.dsp.datuna",
                    R.drawable.cross_sell_header)
            .show(getSupportFragmentManager(), null);
      } else {
        boolean showRate =
            !crossPromoShown && !isPro && InAppReviewHelper.isRatingDisabled();
        if (showRate) {
          crossPromoShown = true;
          boolean showed = CrossPromoAd.show(this, getSupportFragmentManager());
          if (!showed) {
            closeApp();
          }
        } else {
          closeApp();
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    KeyLoader.create(this);
    ActivityGuard.attach(this);
    super.onCreate(savedInstanceState);

    // Without finished start-up tasks, the user goes back through the splash activity and this one
    // stops here.
    if (!StartupTasks.isInitialized()) {
      startActivity(SplashActivity.createIntent(this));
      finish();
      return;
    }

    isPro = isProUnlocked();
    wasPro = isThemesUnlocked();

    prefs = new DspParams();
    prefs.setDirectNotify(false);
    PreferencesBinder.loadSettings(this, prefs);

    theme2 = AppPreferences.getCurrentTheme();
    // A theme with an in-app purchase id that is neither unlocked nor bought is replaced by the
    // default theme, saved and applied; if loading the default fails, the locked theme stays and
    // only an error is logged.
    if (!TextUtils.isEmpty(theme2.mIapId) && !wasPro && !AppPreferences.isThemesPurchased()) {
      try {
        Theme defaultTheme = ThemeManager.getInstance(this).getDefaultTheme();
        applyTheme(this, prefs, defaultTheme);
        PreferencesBinder.saveSettings(this, prefs);
        theme2 = defaultTheme;
        initTheme();
      } catch (IOException e) {
        AppLog.errorWithThrowable(getClass().getName(), "Failed to revert to default theme.", e);
      }
    }

    if (PromptForPermissionsActivity.hasMissingPermissions(this, prefs)) {
      startActivity(PromptForPermissionsActivity.createIntent(this));
      launchedOtherActivity = true;
      finish();
      return;
    }

    fetchRemoteConfig();

    // A non-default theme that isn't prepared goes to PreStartActivity, which prepares it and then
    // starts this activity again in a cleared task.
    if (!(theme2.mIsDefault || theme2.mPrepared)) {
      startActivity(PreStartActivity.createIntentWithTheme(this, theme2));
      launchedOtherActivity = true;
      finish();
      return;
    }

    AppLog.registerActivity(this);
    AppLog.debug(getClass().getName(), "onCreate called");
    appContext = getApplicationContext();

    if (savedInstanceState != null) {
      appLinkHandled = savedInstanceState.getBoolean("APP_LINK_HANDLED");
    }

    // Only the default theme can still be unprepared here, because the check above returned for
    // any other unprepared theme; join makes onCreate wait until preparation ends.
    if (!theme2.mPrepared) {
      try {
        Thread t = new Thread(this::prepareTheme);
        t.start();
        t.join();
      } catch (InterruptedException e) {
        AppLog.errorWithThrowable(
            getClass().getName(), "Could not prepare the current theme for use.", e);
        finish();
        return;
      }
    }

    NativeMethods.initialize(this);

    new DspParams.ParamKey("app_config", 18);

    DspParams.ParamKey wasLockedKey = new DspParams.ParamKey();
    prefs.readInto("freq_anal_config", wasLockedKey);
    prefs.setDouble("app_state", 0, 1.0);

    // Listens to app_config index 8; onPrefChanged reloads all parameters when it becomes
    // non-zero.
    DspParams.ParamKey unlockKey =
        new DspParams.ParamKey("app_config", 8);
    prefs.subscribe(unlockKey, this);

    if (InAppReviewHelper.isRatingDisabled()) {
      try {
        initConsent();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    setSupportActionBar(mToolbar);
    // The back arrow is tinted with the theme's icon color; setSupportActionBar just above makes
    // getSupportActionBar non-null.
    Drawable nav = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
    nav.setTintList(ColorStateList.valueOf(theme2.mToolbarIconColorInt));
    getSupportActionBar().setHomeAsUpIndicator(nav);

    FragmentManager fm = getSupportFragmentManager();
    // The listener retitles the toolbar on later back-stack changes, and the direct call sets the
    // title now. On recreation the fragment manager has already restored its fragments, so landing
    // is added only on a fresh start.
    fm.addOnBackStackChangedListener(this::updateToolbarTitle);
    if (fm.getFragments().isEmpty()) {
      showLanding();
    }
    updateToolbarTitle();

    mRoot.setBackgroundColor(theme2.mBackgroundColorInt);
    mToolbar.setBackgroundColor(theme2.mToolbarColorInt);
    // Paywalls are preloaded only for users without pro.
    if (!isPro) {
      preloadPaywalls();
    }
    requestNotificationPermission();
    openPendingPaywall();
  }

  /**
   * A paywall that a push or a deep link asked for opens once the app has started, for free users
   * only; either way the request is used up.
   */
  private void openPendingPaywall() {
    // appLinkHandled is set before the paywall opens so a recreated activity does not open it
    // again, and the label is lower-cased with Locale.US so the result does not depend on the
    // device locale.
    App app = App.getInstance();
    if (!appLinkHandled && app.getPendingPaywall() != null) {
      appLinkHandled = true;
      if (!isPro) {
        showPaywall(new PaywallConfig.Paywall(app.getPendingPaywallData()), app.getPendingPaywall().label.toLowerCase(Locale.US));
      }
      app.clearPendingPaywall();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Matches the early returns in onCreate that finish before AppLog registration.
    if (launchedOtherActivity) {
      return;
    }
    AppLog.debug(getClass().getName(), "onDestroy called");
    appContext = null;
    AppLog.unregisterActivity(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar up arrow uses the same path as the back button; the arrow only shows while the
    // back stack is non-empty.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed2 = false;
    AppLog.debug(getClass().getName(), "onPause called");
    // Settings are saved on every pause and loaded again in onResume.
    PreferencesBinder.saveSettings(this, prefs);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (recreateIfThemeChanged()) {
      return;
    }

    resumed2 = true;

    // Reset so that each resume may try one start-up dialog again.
    startupDialogShown = false;
    showStartupDialogs();

    AppLog.debug(getClass().getName(), "onResume called");
    PreferencesBinder.loadSettings(this, prefs);

    // The version name up to its first underscore is parsed as a number, so 3.7_x gives 3.7; a
    // name that doesn't parse throws and is only logged.
    try {
      PackageInfo packageInfo =
          getPackageManager().getPackageInfo(getPackageName(), 0);
      String versionName = packageInfo.versionName;
      int separatorIndex = versionName.indexOf("_");
      if (separatorIndex >= 0) {
        versionName = versionName.substring(0, separatorIndex);
      }

      double versionCode = Double.parseDouble(versionName);
      float versionFloat = (float) versionCode;
      DspParams.ParamKey lastRunKey =
          new DspParams.ParamKey("lastrun", 0);

      float lastRun = (float) prefs.peekDouble(lastRunKey);
      // The stored version is updated only when the current version is positive and exceeds
      // lastRun by more than 0.0001; for example, lastRun 3.6 and version 3.7 differ by 0.1 and
      // are updated, while equal versions are skipped.
      if (versionFloat > 0 && !(versionFloat - lastRun <= 0.0001)) {
        prefs.setDouble(lastRunKey, (double) versionFloat);
        // Adjusts a setting for users coming from versions around 3.6.
        if (lastRun <= 3.679f && lastRun >= 3.599f) {
          // Only a value of 0 at desired_fs_in index 1 is changed, to 2; a missing parameter is
          // left alone.
          DspParams.Param desiredFs =
              prefs.find("desired_fs_in", 1);
          if (desiredFs != null && desiredFs.value.intValue() == 0) {
            desiredFs.setInt(2);
          }
        }
      }
    } catch (Exception e) {
      AppLog.warningWithException(
          getClass().getName(), "Exception caught while displaying whats new", e);
    }

    MainActivity act = this;
    // The Handler is created on the main thread here, so logMainReady runs there about two seconds
    // after each resume.
    new Handler().postDelayed(act::logMainReady, 2000L);

    App.getAnalytics().logEvent("tuning_screen_opened");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("APP_LINK_HANDLED", appLinkHandled);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCrossSellShown() {
    App.getAnalytics().logEvent("cross_sell_shown");
  }

  @Override
  public void onPrefChanged(DspParams params, DspParams.Param param) {
    // Only a non-zero value at app_config index 8 triggers the reload; changes to other parameters
    // are ignored.
    if (param.getName().equals("app_config") && param.index == 8 && param.value.intValue() != 0) {
      // Clears and reloads all parameters on the UI thread.
      MainActivity.getInstance()
          .runOnUiDelayed(
              new Runnable() {
                @Override
                public void run() {
                  getPrefsOf(MainActivity.this).clear();
                  try {
                    getPrefsOf(MainActivity.this).loadIntParams(TuningTables.paramSpecs);
                    getPrefsOf(MainActivity.this).loadDoubleParams(TuningTables.floatSpecs);
                    getPrefsOf(MainActivity.this).loadStringParams(TuningTables.enumSpecs);
                    getPrefsOf(MainActivity.this).loadIntArrayParams(TuningTables.bufferSpecs);
                  } catch (Exception e) {
                    AppLog.warningWithException(
                        "", "Error while reloading prefs after clearing", e);
                  }
                  getPrefsOf(MainActivity.this).setDirectNotify(false);
                  getPrefsOf(MainActivity.this).notifyListeners();
                  getPrefsOf(MainActivity.this).resume();
                }
              },
              1000);
    }
  }

  @Override
  public void onCrossSellClicked(String cfgId) {
    App.getAnalytics().logEvent("cross_sell_clicked_" + cfgId);
  }

  /**
   * Returns the same DspParams object that this activity loads on resume and saves on pause.
   */
  public DspParams getPrefs() {
    return prefs;
  }

  @Override
  public void onCrossSellDismissed(boolean rate) {
    // The event is logged only when rate is true, and the app closes either way.
    if (rate) {
      App.getAnalytics().logEvent("cross_sell_dismissed");
    }
    closeApp();
  }
}
