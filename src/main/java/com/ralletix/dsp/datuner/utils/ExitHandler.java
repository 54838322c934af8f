package com.ralletix.dsp.datuner.utils;

import android.app.Activity;

import com.ralletix.dsp.datuner.App;

/**
 * Runs when the user closes the app from its root screen, before the activity finishes: the
 * shared interstitial kept for the landing tiles is let go.
 */
public class ExitHandler {

    public static void onAppExit(Activity activity) {
        App.releaseInterstitialAd();
    }
}
