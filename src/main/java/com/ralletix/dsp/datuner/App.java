/*
 * Sets up process-wide services when the application starts (crash capture, Crashlytics,
 * performance monitoring, analytics, ads, billing, Amplitude, notification handling) and keeps
 * them in static fields for other code to read. The interstitial ad lives in one static slot:
 * ensureInterstitialAd replaces a stale ad, showInterstitialThen shows it before a follow-up
 * action, and releaseInterstitialAd empties the slot. A notification deep link is kept as a
 * pending paywall pair until clearPendingPaywall. onAppForegrounded and onAppBackgrounded keep a
 * foreground counter and a timer thread, which ends the process if the app is still in the
 * background three minutes later.
 */
package com.ralletix.dsp.datuner;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.ralletix.dsp.datuner.ads.AppOpenManager;
import com.ralletix.dsp.datuner.utils.AnalyticsTracker;
import com.ralletix.dsp.datuner.utils.DeepLinkAction;
import com.ralletix.dsp.datuner.utils.StartupTasks;
import com.cyrolin.dsp.dspnative.NativeMethods;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.revenuecat.purchases.Purchases;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import ads.InterstitialAdWrapper;
import app.ads.AdUnitIds;
import billing.BillingHelper;
import paywall.PaywallSdk;
import perf.PerformanceMonitor;
import app.prefs.AppPreferences;
import app.paywall.support.PurchasesHolder;

public class App extends MultiDexApplication {

    /**
     * Assigned first in onCreate, so the static getters and ensureInterstitialAd can use it during
     * startup; TimeoutThread also compares it with its own App before exiting.
     */
    private static App instance;

    private static AppOpenManager appOpenManager;
    /**
     * Null means no ad or a released ad; showInterstitialThen only rebuilds the ad when this is
     * not null, so a released ad stays released.
     */
    private static InterstitialAdWrapper interstitialAd;

    private static AnalyticsTracker analytics;
    private static BillingHelper adLoader;
    private static NotificationOpenHandler notificationOpenHandler;
    /**
     * Set together with pendingPaywallData by setPendingPaywall and cleared together by
     * clearPendingPaywall.
     */
    private DeepLinkAction pendingPaywall;
    private String pendingPaywallData;

    /**
     * The most recent background timer; each timer checks that it is still this one before ending
     * the process, so older timers do nothing.
     */
    private TimeoutThread timeoutThread = null;
    /**
     * Incremented on foreground and decremented on background, so any non-zero value counts as
     * foreground when a timer fires.
     */
    private final AtomicInteger foregroundCounter = new AtomicInteger(0);

    public static void releaseInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    public static AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }

    public static App getInstance() {
        return instance;
    }

    public static NotificationOpenHandler getNotificationOpenHandler() {
        return notificationOpenHandler;
    }

    public static AnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * Records the crash time, then passes the crash to the previous default handler so normal
     * crash handling still runs; a preference failure is swallowed so it cannot hide the original
     * exception.
     */
    private static void handleUncaughtException(Thread.UncaughtExceptionHandler defaultHandler, Thread t, Throwable e) {
        try {
            AppPreferences.setCrashedLastTime(System.currentTimeMillis());
        }
        catch (Exception anyException) {}

        if(defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Runs from the asynchronous Firebase instance-id callback; any failure from the Purchases
     * call is only printed.
     */
    private static void setRevenueCatFirebaseId(String appInstanceId) {
        try {
            Purchases.getSharedInstance().setFirebaseAppInstanceID(appInstanceId);
        } catch (Exception anyException){
            anyException.printStackTrace();
        }
    }

    /**
     * An ad that is neither loaded nor loading, for example after a failed load, is destroyed and
     * replaced; a loaded or loading ad is kept as is.
     */
    public static void ensureInterstitialAd(){
        if(interstitialAd != null && !interstitialAd.isLoaded() && !interstitialAd.isLoading()){
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if(interstitialAd == null){
            interstitialAd = new InterstitialAdWrapper(instance, AdUnitIds.interstitialAdUnitId);
        }
    }

    /**
     * next runs exactly once: after the ad finishes showing, or at once if no ad is loaded. A
     * reload is requested before next runs, unless the ad was released (pro users, setting off).
     * The ad's listener is replaced.
     */
    public static void showInterstitialThen(Activity preferredActivity, Runnable next){
        // With a loaded ad, next waits for onShowFinished whether or not the show succeeded;
        // otherwise it runs right away.
        if(interstitialAd != null && interstitialAd.isLoaded()){
            interstitialAd.setListener(new InterstitialAdWrapper.InterstitialListenerAdapter(){
                @Override
                public void onLoadFinished(boolean success) {

                }
                @Override
                public void onShowFinished(boolean success) {
                    ensureInterstitialAd();
                    next.run();
                }
            });

            interstitialAd.show(preferredActivity);
        }else{
            // A null ad was released, so nothing is recreated and next runs without an ad.
            if (interstitialAd != null) ensureInterstitialAd();
            next.run();
        }
    }

    public DeepLinkAction getPendingPaywall() {
        return pendingPaywall;
    }

    public String getPendingPaywallData() {
        return pendingPaywallData;
    }

    public void setPendingPaywall(DeepLinkAction pendingPaywall, String pendingPaywallData) {
        this.pendingPaywall = pendingPaywall;
        this.pendingPaywallData = pendingPaywallData;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("MainApplication", "onConfigurationChanged entered");
        super.onConfigurationChanged(newConfig);
        Log.d("MainApplication", "onConfigurationChanged exited");
    }

    @Override
    public void onCreate() {

        // self-check
        long start = System.currentTimeMillis();

        // Set before super.onCreate so anything that reaches App.getInstance during startup sees
        // this object.
        instance = this;
        super.onCreate();

        // Before time4j's first use (it reads this once): its own loader needs its jar's location,
        // which Android cannot tell.
        System.setProperty(net.time4j.base.ResourceLoader.EXTERNAL_RESOURCE_LOADER,
                app.paywall.support.ClassLoaderResourceLoader.class.getName());

        // The paywall config feeds the analytics tracker below, and the purchases holder supplies
        // the billing helper.
        PaywallSdk paywallSdk = PaywallSdk.Companion.getInstance(this);
        PurchasesHolder purchasesHolder = PurchasesHolder.Companion.getInstance(this);

        // Crashlytics enable collection
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
        catch (Exception anyException) {
            anyException.printStackTrace();
        }

        // Capture last unhandled exception
        Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Captures the previous handler first so the new one can chain to it instead of replacing
        // it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            handleUncaughtException(existingHandler, t, e);
        });

        // performance monitoring
        try {
            PerformanceMonitor.getInstance().setCollectionEnabled(AppPreferences.isTrackPerformance());
        } catch (Exception anyException) {
            anyException.printStackTrace();
        }

        // initialize analytics tracker
        analytics = new AnalyticsTracker(this, paywallSdk.getConfig());

        // initialize ads
        try {
            // analytics is created first so a failure can be tracked both when the SDK reports it
            // is not initialized and when initialization throws.
            AudienceNetworkAds.initialize(this);
            if(!FacebookSdk.isInitialized()){
                analytics.trackEvent("facebook_sdk_initialization_failure");
            }

        }

        catch (Exception anyException) {
            anyException.printStackTrace();
            analytics.trackEvent("facebook_sdk_initialization_failure");
        }

        // app-open ads, switched on or off by IapBaseActivity.onPurchasesLoaded
        appOpenManager = new AppOpenManager(this);

        adLoader = purchasesHolder.getBillingHelper();

        try {
            // The instance id arrives asynchronously and is forwarded to RevenueCat only on
            // success.
            FirebaseAnalytics.getInstance(this).getAppInstanceId().addOnSuccessListener(instanceId -> setRevenueCatFirebaseId(instanceId));
        } catch (Exception anyException){
            anyException.printStackTrace();
        }

        // setup Amplitude if needed
        try{
            if(AppPreferences.isAmplitudeSdkOn()){
                com.ralletix.dsp.datuner.utils.AmplitudeInitializer.initialize(this);
            }
        }
        catch(Exception anyException){
            anyException.printStackTrace();
        }

        // setup notification open handling
        notificationOpenHandler = new NotificationOpenHandler();

        // start setup / preparation
        StartupTasks.start();

        // self-check
        long duration = System.currentTimeMillis() - start;

        // Anything under 500 ms is logged as info, anything else as an error: 320 ms logs info,
        // 750 ms logs an error.
        if(duration < 500l) {
            //appropriate success case
            Log.i("Self-check", "Application class onCreate(): " + duration + " ms");
        }else {
            //something to check
            Log.e("Self-check", "Application class onCreate(): " + duration + " ms");
        }
    }

    public void clearPendingPaywall() {
        this.pendingPaywall = null;
        this.pendingPaywallData = null;
    }

    public void onAppForegrounded() {
        // Uses the same lock that TimeoutThread holds while it reads the counter.
        synchronized(foregroundCounter) {
            foregroundCounter.incrementAndGet();
        }

        // Returning to the foreground cancels the pending timer, so the process is not ended.
        if(timeoutThread != null) {
            timeoutThread.cancelTimer();
        }
    }

    public void onAppBackgrounded() {

        // Stops the previous timer before making a new one, so only the newest timer can end the
        // process.
        if(timeoutThread != null) {
            timeoutThread.stopTimer();
        }

        // The constructor starts the thread, so the three-minute wait begins here.
        timeoutThread = new TimeoutThread();

        synchronized(foregroundCounter) {
            foregroundCounter.decrementAndGet();
        }
    }

    /**
     * A one-shot timer that starts itself on construction and, after its sleep, ends the process
     * only if every check passes.
     */
    private class TimeoutThread extends Thread {
        private volatile boolean valid = true;

        public TimeoutThread() {
            this.start();
        }

        /**
         * Clearing valid before the interrupt means the woken thread fails its check and does not
         * exit.
         */
        public void stopTimer() {
            valid = false;

            synchronized(this) {
                this.interrupt();
            }
        }

        /**
         * Works like stopTimer: valid is cleared, then the interrupt ends the sleep early.
         */
        public void cancelTimer() {
            valid = false;

            synchronized(this) {
                this.interrupt();
            }
        }

        @Override
        public void run() {
            this.setName("DaTuner Timeout Thread");

            // An interrupt ends the sleep early and falls through to the checks below, which then
            // fail because valid is false.
            try {
                // 3 mins
                Thread.sleep(180000);
            } catch (Throwable interruption) {
               Log.d(this.getClass().getName(), "DaTuner timeout thread interrupted...");
            }

            boolean isForeground = false;

            // Reads the counter under the same lock the foreground and background callbacks use.
            synchronized(foregroundCounter) {
                isForeground = foregroundCounter.intValue() != 0;
            }

            // exit only if still the current timer of the running application, and it is in the
            // background
            if(valid && timeoutThread == this && instance == App.this && !isForeground) {
                // Any exception from the native call or the exit is swallowed, and the thread then
                // ends with the process still running.
                try {
                    Log.d(this.getClass().getName(), "DaTuner exiting memory...");

                    NativeMethods.init(-1.0d, -1.0d, -1, -1, -1, -1, -1.0d, -1.0d, -1.0d, -1);

                    System.exit(0);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * OneSignal callback that turns a notification's additional data into a pending paywall for
     * later reading.
     */
    public class NotificationOpenHandler implements OneSignal.OSNotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {

            JSONObject payload = result.getNotification().getAdditionalData();

            if(payload != null){
                // The open-paywall key takes precedence over the generic action key; an empty
                // value leaves any earlier pending paywall unchanged.
                if(payload.has(DeepLinkAction.OPEN_PAYWALL_ON_OPEN.label)) {
                    String value = payload.optString(DeepLinkAction.OPEN_PAYWALL_ON_OPEN.label, "");
                    if (!TextUtils.isEmpty(value)) {
                        App.this.setPendingPaywall(DeepLinkAction.OPEN_PAYWALL_ON_OPEN, value);
                    }
                }else if(payload.has(DeepLinkAction.actionKey)) {
                    // A missing data field becomes an empty string, and the action from fromKey is
                    // stored with it as it is.
                    String key = payload.optString(DeepLinkAction.actionKey, "");
                    String keyData = payload.optString(DeepLinkAction.actionData, "");
                    App.this.setPendingPaywall(DeepLinkAction.fromKey(key), keyData);
                }
            }
        }

        /**
         * Private, so only the enclosing App can create the handler; onCreate makes the single
         * instance.
         */
        private NotificationOpenHandler() {}
    }
}
