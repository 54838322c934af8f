/*
 * Shared helper for the fragment tests: start() grants the audio permissions, waits for
 * StartupTasks and builds MainActivity through its lifecycle, and shown() drains the main looper
 * before finding a fragment by tag.
 */
package com.ralletix.dsp.datuner.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.utils.StartupTasks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Brings up MainActivity as a returning user reaches it: start-up done, audio permissions given. */
final class MainScreens {

    static MainActivity start() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        StartupTasks.start();
        // Polls at most 1000 times at 10 ms, about 10 s, idling the main looper each time so
        // start-up work posted there can run; if start-up never finishes, the loop just ends and
        // the activity is built anyway.
        for (int i = 0; i < 1000 && !StartupTasks.isInitialized(); i++) {
            Thread.sleep(10);
            idle();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no fragment has the tag; the cast is unchecked, so a wrong type only fails
     * as a ClassCastException where the caller assigns the result.
     */
    static <T extends Fragment> T shown(MainActivity activity, String tag) {
        idle();
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }
}
