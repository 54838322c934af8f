/*
 * Follows remote values from Firebase Remote Config into the app. A fetch through an
 * IapBaseActivity copies cross_sell_dialog_mode into AppPreferences. An analytics event named in
 * paywall_trigger_events then makes that same activity start a paywall screen.
 */
package com.ralletix.dsp.datuner.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.StartFlow;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void fetchedValuesReachThePreferencesAndATriggerEventOpensThePaywall() {
        Map<String, Object> server = new HashMap<>();
        server.put("cross_sell_dialog_mode", "NotPro");
        server.put("paywall_trigger_events", "metronome_opened");
        FirebaseRemoteConfig.getInstance().setRemoteValues(server);
        IapBaseActivity screen = Robolectric.buildActivity(SelectInstrumentActivity.class).setup().get();

        screen.fetchRemoteConfig();
        StartFlow.idle();
        assertEquals("NotPro", AppPreferences.getCrossSellDialogMode());

        // go_pro_variant is not set in this test, and logging the listed event name is enough for
        // the host to start GoPro3Activity.
        App.getAnalytics().logEvent("metronome_opened");
        StartFlow.idle();
        assertEquals(GoPro3Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
