/*
 * Checks how IapBaseActivity.showGoProPaywall picks a paywall screen from Firebase Remote Config
 * values, and what those screens then do. A SelectInstrumentActivity built before each test is the
 * host. paywallFor sets the remote values, has the host fetch them, asks for a paywall and returns
 * the intent that was started; StartFlow.build turns that intent into a live screen. The tests
 * then read the shown prices, drive buy, restore and close from the landing, and follow a rewarded
 * ad to a timed Pro unlock.
 */
package com.ralletix.dsp.datuner.activities;

import static app.paywall.BillingFixturesKt.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belnovik.billing.paywall.model.PaywallResult;
import com.cyrolin.dsp.datuna.R;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralletix.dsp.datuner.StartFlow;
import com.belnovik.billing.paywall.presentation.PaywallActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class PaywallRoutingTest {

    /**
     * The host's fetchRemoteConfig, showGoProPaywall and started intents are the only parts of it
     * used.
     */
    private IapBaseActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(SelectInstrumentActivity.class).setup().get();
    }

    /** Also lets ButterKnife's click debouncing, posted on the main looper, enable clicks again for the next test. */
    @After
    public void tearDown() {
        StartFlow.idle();
        StandInAds.reset();
        // Empties the remote values and fetches again, so the values this test set are not the
        // active ones when the next test starts.
        FirebaseRemoteConfig.getInstance().setRemoteValues(Collections.emptyMap());
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * The screen showGoProPaywall opens once remote config holds these values, or null.
     */
    private Intent paywallFor(Map<String, String> config) {
        // Each step is followed by idle, so the fetch and then the paywall request finish their
        // looper work before the started intent is read. A null return means no screen was
        // started.
        FirebaseRemoteConfig.getInstance().setRemoteValues(config);
        host.fetchRemoteConfig();
        StartFlow.idle();
        host.showGoProPaywall("test");
        StartFlow.idle();
        return shadowOf(host).getNextStartedActivity();
    }

    private Intent paywallFor(String variant) {
        return paywallFor(Collections.singletonMap("go_pro_variant", variant));
    }

    private static boolean shows(Activity activity, int textId, String start) {
        // Idles the looper through idleUntil until the view's text starts with the given prefix,
        // and returns whether it did.
        return idleUntil(() -> ((TextView) activity.findViewById(textId)).getText().toString().startsWith(start));
    }

    @Test
    public void theConfiguredLayoutPicksTheScreenAndItShowsTheStoresPrice() {
        assertEquals(PaywallActivity.class.getName(), paywallFor("1").getComponent().getClassName());
        // Variants 2 to 4 map in order to GoPro2, GoPro3 and GoPro4; for example, variant 3 gives
        // screens[1], which is GoPro3Activity. Each of these screens must show the same $29.99
        // price in its legal text, while variant 1 opens PaywallActivity.
        String[] screens = {GoPro2Activity.class.getName(), GoPro3Activity.class.getName(), GoPro4Activity.class.getName()};
        for (int variant = 2; variant <= 4; variant++) {
            Intent opened = paywallFor(String.valueOf(variant));
            assertEquals(screens[variant - 2], opened.getComponent().getClassName());
            assertTrue(shows(StartFlow.build(opened).get(), R.id.legalText, "$29.99, renewed automatically"));
        }
        // No paywall config: the plain purchase flow, which opens no screen and, unpaid, stays free.
        assertNull(paywallFor("0"));
        assertFalse(AppPreferences.isProUnlocked());
    }

    /** Go Pro on the landing as a free user: buying ends unpaid, restoring finds nothing, closing goes back. */
    @Test
    public void goProFromTheLandingLeavesAFreeUserFree() {
        MainActivity main = (MainActivity) StartFlow.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true);
        main.findViewById(R.id.goPro).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // No remote values are set here, and the landing's Go Pro button opens GoPro3Activity.
        assertEquals(GoPro3Activity.class.getName(), opened.getComponent().getClassName());
        Activity paywall = StartFlow.build(opened).get();
        assertTrue(shows(paywall, R.id.belowButtonText, "$29.99, cancel anytime"));

        paywall.findViewById(R.id.goProButton).performClick();
        StartFlow.idle();
        assertFalse(paywall.isFinishing());
        assertFalse(AppPreferences.isProUnlocked());

        paywall.findViewById(R.id.restorePurchase).performClick();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals(paywall.getString(R.string.go_pro_no_purchase_found_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The close button sets RESULT_CANCELED. The built paywall was not started by main, so the
        // result is handed to main by hand, and the landing fragment must still be there
        // afterwards.
        paywall.findViewById(R.id.closeButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paywall).getResultCode());
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        StartFlow.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LANDING"));
        assertFalse(AppPreferences.isProUnlocked());
    }

    @Test
    public void theWatchAdButtonsTitleEndsBeforeItsIcon() {
        // A supplied RewardedAd together with the RewardedAd button mode makes GoPro3 show its
        // watch-ad button. The button only becomes shown after some looper work, hence idleUntil.
        StandInAds.supply(new RewardedAd());
        Map<String, String> config = new java.util.HashMap<>();
        config.put("go_pro_variant", "3");
        config.put("go_pro3_button_mode", "RewardedAd");
        GoPro3Activity paywall = (GoPro3Activity) StartFlow.build(paywallFor(config)).get();
        View button = paywall.findViewById(R.id.watchAdButton);
        assertTrue(idleUntil(button::isShown));

        int[] title = new int[2];
        int[] icon = new int[2];
        button.findViewById(R.id.title).getLocationOnScreen(title);
        button.findViewById(R.id.icon).getLocationOnScreen(icon);
        // The title's right edge, its on-screen x plus its width, must not go past the icon's left
        // x.
        assertTrue(title[0] + button.findViewById(R.id.title).getWidth() <= icon[0]);
    }

    @Test
    public void aRewardedAdWatchedOnThePaywallUnlocksProForItsPeriod() throws InterruptedException {
        RewardedAd ad = new RewardedAd();
        StandInAds.supply(ad);
        Map<String, String> config = new java.util.HashMap<>();
        config.put("go_pro_variant", "3");
        config.put("go_pro3_button_mode", "RewardedAd");
        // PT2S is an ISO-8601 duration of two seconds, and it comes back as 2000 ms in
        // RewardedPeriodEarned.
        config.put("go_pro3_rewarded_period_length", "PT2S");
        Intent opened = paywallFor(config);
        GoPro3Activity paywall = (GoPro3Activity) StartFlow.build(opened).get();
        assertTrue(idleUntil(() -> paywall.findViewById(R.id.watchAdButton).isShown()));

        paywall.findViewById(R.id.watchAdButton).performClick();
        assertTrue(idleUntil(ad::isShowing));
        // Once the reward is earned and the ad dismissed, the paywall must finish with RESULT_OK
        // and a PaywallResult extra.
        ad.earnReward();
        ad.dismiss();

        assertTrue(idleUntil(paywall::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).getResultCode());
        Intent result = shadowOf(paywall).getResultIntent();
        assertEquals(new PaywallResult.RewardedPeriodEarned(2000L), result.getParcelableExtra("PAYWALL_RESULT"));
        // Pro is unlocked only after the result reaches the host. Sleeping just past the 2000 ms
        // period shows that the unlock ends by wall-clock time.
        shadowOf(host).receiveResult(opened, shadowOf(paywall).getResultCode(), result);
        assertTrue(AppPreferences.isProUnlocked());

        Thread.sleep(2100);
        assertFalse(AppPreferences.isProUnlocked());
    }
}
