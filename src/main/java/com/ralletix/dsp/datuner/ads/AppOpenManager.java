package com.ralletix.dsp.datuner.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import ads.AdManager;
import ads.InterstitialAdWrapper;
import app.ads.AdUnitIds;
import app.prefs.AppPreferences;

/**
 * The app-open ad. When the app comes to the foreground a loaded ad is shown by itself, unless
 * disabled, paused, turned off by isAppOpenAdOnForeground or the user is pro. showAd() shows the
 * loaded ad at once, or loads one and reports the load to the listener (which calls showAd again).
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private AppOpenAd appOpenAd;
    private InterstitialAdWrapper.InterstitialListener listener;
    private Activity currentActivity;
    private int startedActivities;
    private boolean enabled = true;
    private boolean autoShowPaused;
    private boolean loading;
    private boolean showing;
    private boolean changingConfigurations;
    /**
     * Set by showAd while no ad is loaded: only that load's result goes to the listener, so the
     * reload after a show never makes the listener show a second ad.
     */
    private boolean loadRequested;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void setListener(InterstitialAdWrapper.InterstitialListener listener) {
        this.listener = listener;
    }

    public void enable() {
        enabled = true;
        loadAd();
    }

    public void disable() {
        enabled = false;
        appOpenAd = null;
    }

    public void pauseAutoShow() {
        autoShowPaused = true;
    }

    public void resumeAutoShow() {
        autoShowPaused = false;
    }

    public void showAd() {
        if (appOpenAd != null) {
            show(currentActivity);
        } else {
            loadRequested = true;
            loadAd();
        }
    }

    private boolean canAutoShow() {
        return enabled && !autoShowPaused && !showing && !AppPreferences.isProUnlocked()
                && AppPreferences.isAppOpenAdOnForeground();
    }

    private void loadAd() {
        if (loading || appOpenAd != null) return;
        loading = true;
        AppOpenAd.load(application, AdUnitIds.appOpenAdUnitId, AdManager.createAdRequest(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        loading = false;
                        appOpenAd = ad;
                        if (loadRequested && listener != null) listener.onAdLoaded();
                        loadRequested = false;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        loading = false;
                        if (loadRequested && listener != null) listener.onAdFailedToLoad(adError);
                        loadRequested = false;
                    }
                });
    }

    /**
     * The ad is used once: it is dropped on show, and a new one is loaded after it closes.
     */
    private void show(Activity activity) {
        AppOpenAd ad = appOpenAd;
        appOpenAd = null;
        showing = true;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                showing = false;
                if (listener != null) listener.onAdDismissed();
                if (enabled) loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                showing = false;
                if (listener != null) listener.onAdFailedToShow(adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (listener != null) listener.onAdShown();
            }
        });
        ad.show(activity);
    }

    /**
     * The first started activity, unless it is recreated after a configuration change, means the
     * app came to the foreground: the loaded ad is shown over it, or, with none loaded, one is
     * loaded for the next time.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        boolean recreated = changingConfigurations;
        changingConfigurations = false;
        if (startedActivities++ == 0 && !recreated && canAutoShow()) {
            if (appOpenAd != null) show(activity);
            else loadAd();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        changingConfigurations = activity.isChangingConfigurations();
        startedActivities--;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
