package com.ralletix.dsp.datuner.utils;

import android.content.Context;

/**
 * Starts Amplitude from the application, when the setting was already on at the last start.
 */
public class AmplitudeInitializer {

    public static void initialize(Context context) {
        if (!AmplitudeHelper.isInitialized()) {
            AmplitudeHelper.init(context);
        }
    }
}
