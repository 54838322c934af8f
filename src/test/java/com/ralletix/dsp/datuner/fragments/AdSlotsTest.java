/*
 * Exercises native and interstitial ad slots in MainActivity's screens, reached through
 * MainScreens.start and looked up by tag. Ads come from StandInAds.supply, and loadCount counts
 * the loads requested. Each AppPreferences ad switch is turned on only after start. The checks
 * cover a filled native slot and a collapsed one, the ad row in the themes grid, a landing tile
 * that waits for a loaded interstitial, and a Pro user who requests nothing.
 */
package com.ralletix.dsp.datuner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.cyrolin.dsp.datuna.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.activities.MainActivity;

import app.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ads as a user meets them; the stand-in SDK's loads fail unless the test supplies the ad. */
@RunWith(RobolectricTestRunner.class)
public class AdSlotsTest {

    @Before
    public void noAdsYet() {
        StandInAds.reset();
        // Releasing App's held interstitial keeps one loaded in an earlier test from showing here.
        App.releaseInterstitialAd();
    }

    @Test
    public void nativeSlotsLayOutSuppliedAdsAndTheMetronomeSlotStaysCollapsedWhenItsLoadFails() throws Exception {
        AppPreferences.setShowLandingNativeAd(true);
        StandInAds.supply(new NativeAd("Fresh strings", "Bright tone for a year", "Install"));

        MainActivity activity = MainScreens.start();
        LandingFragment landing = MainScreens.shown(activity, "LANDING");
        // A filled landing slot shows both the container and the ad view, and hides its progress
        // indicator.
        assertEquals(View.VISIBLE, landing.mAdViewContainer.getVisibility());
        assertEquals(View.VISIBLE, landing.mNativeAdView.getVisibility());
        assertEquals(View.GONE, landing.mAdProgress.getVisibility());
        assertEquals("Fresh strings", ((TextView) landing.mNativeAdView.getHeadlineView()).getText().toString());

        // set after the start, whose remote-config defaults turn this ad off
        AppPreferences.setShowMetronomeBottomNativeAd(true);
        // No ad is supplied for the metronome, yet exactly one more load is requested. Its failure
        // leaves the container GONE.
        int loads = StandInAds.loadCount;
        activity.showMetronome();
        MetronomeFragment metronome = MainScreens.shown(activity, "METRONOME");
        assertEquals(loads + 1, StandInAds.loadCount);
        assertEquals(View.GONE, metronome.mAdViewContainer.getVisibility());

        // the themes grid puts the ad right after the current theme
        AppPreferences.setShowThemesNativeAd(true);
        StandInAds.supply(new NativeAd("Night colours", null, "Get"));
        activity.showThemes();
        ThemesFragment themes = MainScreens.shown(activity, "THEMES");
        // The adapter fills in after the fragment is shown, so this loop idles in 10 ms steps, at
        // most 500 times, until there are at least four items.
        for (int i = 0; i < 500 && themes.mThemesList.getAdapter().getItemCount() < 4; i++) {
            Thread.sleep(10);
            MainScreens.idle();
        }
        // The ad row is the first position whose view type is 1. The list is scrolled there so
        // that its view holder is bound before the headline is read.
        int adRow = 0;
        while (themes.mThemesList.getAdapter().getItemViewType(adRow) != 1) adRow++;
        themes.mThemesList.scrollToPosition(adRow);
        MainScreens.idle();
        NativeAdView adView = themes.mThemesList.findViewHolderForAdapterPosition(adRow).itemView.findViewById(R.id.ad_view);
        assertEquals("Night colours", ((TextView) adView.getHeadlineView()).getText().toString());
    }

    @Test
    public void aLandingTileOpensAtOnceWithNoInterstitialAndAfterTheLoadedOneCloses() throws Exception {
        MainActivity activity = MainScreens.start();
        // set after the start, whose remote-config defaults turn the landing interstitial off
        AppPreferences.setShowLandingInterstitial(true);
        // No interstitial is supplied, so its load fails and the tile opens the metronome at once.
        MainScreens.<LandingFragment>shown(activity, "LANDING").mMetronome.performClick();
        assertNotNull(MainScreens.shown(activity, "METRONOME"));

        InterstitialAd interstitial = new InterstitialAd();
        StandInAds.supply(interstitial);
        activity.showLanding();
        MainScreens.<LandingFragment>shown(activity, "LANDING").mThemes.performClick();
        MainScreens.idle();
        assertTrue(interstitial.isShowing());
        // While the loaded interstitial is showing, the Themes fragment is not added yet;
        // dismissing the ad completes the navigation.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("THEMES"));

        interstitial.dismiss();
        assertNotNull(MainScreens.shown(activity, "THEMES"));
    }

    @Test
    public void aProUserRequestsNoAd() throws Exception {
        AppPreferences.setProUnlocked(true);
        MainActivity activity = MainScreens.start();
        // the ad switches are set after the start, whose remote-config defaults turn them off
        AppPreferences.setShowLandingNativeAd(true);
        AppPreferences.setShowLandingInterstitial(true);
        AppPreferences.setShowMetronomeBottomNativeAd(true);
        AppPreferences.setShowThemesNativeAd(true);
        activity.showLanding();
        LandingFragment landing = MainScreens.shown(activity, "LANDING");
        assertEquals(View.GONE, landing.mAdViewContainer.getVisibility());
        landing.mMetronome.performClick();
        assertNotNull(MainScreens.shown(activity, "METRONOME"));
        activity.showThemes();
        assertNotNull(MainScreens.shown(activity, "THEMES"));
        // Every slot is switched on and visited, yet a Pro user requests no ad load at all.
        assertEquals(0, StandInAds.loadCount);
    }
}
