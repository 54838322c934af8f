/*
 * Checks that opening the main screen logs "landing_opened" and that clicking the landing page's
 * metronome tile shows the METRONOME fragment and logs "metronome_opened". A listener on the
 * tracker behind App.getAnalytics() collects event names, and MainScreens starts the activity and
 * looks fragments up by tag.
 */
package com.ralletix.dsp.datuner.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import analytics.Tracker;
import analytics.TrackerListener;

@RunWith(RobolectricTestRunner.class)
public class LandingFragmentTest {

    @Test
    public void landingLogsItsEventAndTheMetronomeTileOpensTheMetronome() throws Exception {
        List<String> events = new ArrayList<>();
        // The tracker is read from the private "delegate" field by reflection, so renaming that
        // field fails this test only at run time; the listener has to be added before
        // MainScreens.start() or the landing event fires unseen.
        Tracker tracker = ReflectionHelpers.getField(App.getAnalytics(), "delegate");
        tracker.addListener(new TrackerListener() {
            @Override public void onProStatusChanged(boolean isPremium) {}
            @Override public void onEventLogged(String eventName, Bundle bundle) { events.add(eventName); }
            @Override public void onActionLogged(String category, String action, String label) {}
            @Override public void onExceptionLogged(Throwable throwable) {}
        });

        MainActivity activity = MainScreens.start();
        LandingFragment landing = MainScreens.shown(activity, "LANDING");

        // The collected list is the failure message, so a failing run shows which events did
        // arrive.
        assertTrue(events.toString(), events.contains("landing_opened"));

        // The click runs its handler at once, and shown() idles the main looper before the lookup
        // so the fragment transaction it queued has been executed.
        landing.mMetronome.performClick();
        assertNotNull(MainScreens.shown(activity, "METRONOME"));
        assertTrue(events.contains("metronome_opened"));
    }
}
