package com.ralletix.dsp.datuner.utils;

import android.content.Context;

/**
 * Start-up state of the Amplitude analytics that the "amplitude_sdk_on" setting turns on. No
 * Amplitude SDK is part of the app, so starting it only records that it was asked for, once per
 * process.
 */
public class AmplitudeHelper {

    private static boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
