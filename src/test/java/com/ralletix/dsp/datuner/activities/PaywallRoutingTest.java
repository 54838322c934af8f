package com.ralletix.dsp.datuner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralletix.dsp.datuner.StartFlow;
import com.belnovik.billing.paywall.presentation.PaywallActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class PaywallRoutingTest {

    private IapBaseActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(SelectInstrumentActivity.class).setup().get();
    }

    /**
     * The screen showGoProPaywall opens once remote config names go_pro_variant, or null.
     */
    private Intent paywallFor(String variant) {
        FirebaseRemoteConfig.getInstance().setRemoteValues(Collections.singletonMap("go_pro_variant", variant));
        host.fetchRemoteConfig();
        StartFlow.idle();
        host.showGoProPaywall("test");
        StartFlow.idle();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void theConfiguredLayoutPicksTheScreen() {
        assertEquals(GoPro2Activity.class.getName(), paywallFor("2").getComponent().getClassName());
        assertEquals(GoPro3Activity.class.getName(), paywallFor("3").getComponent().getClassName());
        assertEquals(GoPro4Activity.class.getName(), paywallFor("4").getComponent().getClassName());
        assertEquals(PaywallActivity.class.getName(), paywallFor("1").getComponent().getClassName());
        // No paywall config: the plain purchase flow, which opens no screen and, unpaid, stays free.
        assertNull(paywallFor("0"));
        assertFalse(AppPreferences.isProUnlocked());
    }

    @Test
    public void aRewardedPeriodEarnedOnThePaywallUnlocksPro() {
        Intent opened = paywallFor("3");
        GoPro3Activity paywall = (GoPro3Activity) StartFlow.build(opened).get();

        // What the rewarded ad's callback does once the user has watched it.
        BaseGoProActivity.finishWithReward(paywall, 60 * 60 * 1000L);
        shadowOf(host).receiveResult(opened, shadowOf((Activity) paywall).getResultCode(), shadowOf((Activity) paywall).getResultIntent());

        assertTrue(AppPreferences.isProUnlocked());
    }
}
