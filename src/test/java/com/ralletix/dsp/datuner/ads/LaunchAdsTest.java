/*
 * Covers the two full-screen ads tied to launch. The first is an interstitial chosen by
 * ad_on_launch, which holds the start flow on SplashActivity until it is dismissed. The second is
 * the app-open ad that App.getAppOpenManager shows when a screen returns to the foreground, but
 * not for a Pro user and not for a screen recreated after a configuration change.
 */
package com.ralletix.dsp.datuner.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.StartFlow;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.activities.SplashActivity;

import java.util.Collections;

import app.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchAdsTest {

    @Before
    public void noAdsYet() {
        // Clears ads supplied by an earlier test, so each test sees only the ads it supplies
        // itself.
        StandInAds.reset();
    }

    @Test
    public void theLaunchInterstitialShowsOverTheSplashAndTheStartGoesOnToMainWhenItCloses() {
        FirebaseRemoteConfig.getInstance().setRemoteValues(Collections.singletonMap("ad_on_launch", "Interstitial"));
        InterstitialAd launchAd = new InterstitialAd();
        StandInAds.supply(launchAd);

        // The flow settles on SplashActivity while the interstitial is showing. MainActivity is
        // started only after dismiss and an idle.
        Activity reached = StartFlow.start(new Intent(Intent.ACTION_MAIN), true);
        assertTrue(reached instanceof SplashActivity);
        assertTrue(launchAd.isShowing());

        launchAd.dismiss();
        StartFlow.idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aLoadedAppOpenAdShowsWhenTheAppComesBackToTheForegroundButNeverForPro() {
        AppPreferences.setAppOpenAdOnForeground(true);
        // Pro is checked when the screen returns, not when the ad is enabled. With Pro on, the
        // first resume shows nothing; turning Pro off before the restart lets the same loaded ad
        // show.
        AppPreferences.setProUnlocked(true);
        AppOpenAd ad = new AppOpenAd();
        StandInAds.supply(ad);
        App.getAppOpenManager().enable();
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(ad.isShowing());

        screen.pause().stop();
        AppPreferences.setProUnlocked(false);
        screen.restart().start().resume();
        assertTrue(ad.isShowing());
    }

    @Test
    public void aScreenRecreatedAfterAConfigurationChangeShowsNoAppOpenAd() {
        AppPreferences.setAppOpenAdOnForeground(true);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AppOpenAd ad = new AppOpenAd();
        StandInAds.supply(ad);
        App.getAppOpenManager().enable();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity, and that must not count as a return to the
        // foreground even though an ad is loaded.
        screen.recreate();
        assertFalse(ad.isShowing());
    }
}
