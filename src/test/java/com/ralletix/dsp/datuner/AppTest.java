/*
 * Checks two app-wide hooks under Robolectric. The default uncaught-exception handler must record
 * the crash time in AppPreferences. The notification-open handler must turn a paywall request in
 * the notification's additional data into a pending paywall and its data on the App instance.
 */
package com.ralletix.dsp.datuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.ralletix.dsp.datuner.utils.DeepLinkAction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void anUncaughtCrashIsRecordedForTheReviewCooldown() {
        // Calls the installed handler directly instead of throwing, so the test thread keeps
        // running to check the recorded time.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));

        assertTrue(System.currentTimeMillis() - AppPreferences.getCrashedLastTime() < 60_000);
    }

    @Test
    public void aPushAskingForAPaywallLeavesItPendingForTheStart() throws Exception {
        JSONObject data = new JSONObject().put(DeepLinkAction.OPEN_PAYWALL_ON_OPEN.label, "go_pro2");
        // Only getAdditionalData is overridden, so the open handler must find the paywall key and
        // its value there.
        OSNotification push = new OSNotification() {
            @Override
            public JSONObject getAdditionalData() {
                return data;
            }
        };

        App.getNotificationOpenHandler().notificationOpened(
                new OSNotificationOpenedResult(push, new OSNotificationAction(OSNotificationAction.ActionType.Opened, null)));

        assertEquals(DeepLinkAction.OPEN_PAYWALL_ON_OPEN, App.getInstance().getPendingPaywall());
        assertEquals("go_pro2", App.getInstance().getPendingPaywallData());
    }
}
