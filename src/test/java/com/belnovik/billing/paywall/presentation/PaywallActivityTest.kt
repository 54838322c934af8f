/*
 * Tests PaywallActivity built from a fixed PaywallSetup, with its layout and behaviour chosen by
 * the JSON put into Firebase Remote Config before each launch. The tests cover the native layout
 * with no config, the pager layout, and a rewarded-ad button whose earned reward comes back
 * through PaywallContract as a period of pro. They also cover intro pages shown before the
 * paywall. Waits go through idleUntil because loading and dialogs settle asynchronously, and the
 * remote values are emptied after each test.
 */
package com.belnovik.billing.paywall.presentation

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.paywall.idleUntil
import billing.PaywallContract
import com.belnovik.billing.intro.model.IntroSetup
import com.belnovik.billing.paywall.model.PaywallResult
import com.belnovik.billing.paywall.model.PaywallSetup
import com.google.android.gms.ads.StandInAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.cyrolin.dsp.datuna.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The library paywall with products from the store stand-in and no way to pay: buying fails, closing returns no result. */
@RunWith(RobolectricTestRunner::class)
class PaywallActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The subtitle template's %price_per_period% is filled from the store's price, which the tests
     * expect to be $29.99.
     */
    private val setup = PaywallSetup("default", "default", "main", false, "paywall", "landing", "https://t", "https://p",
        "Go Pro", "Only %price_per_period% a year", 0)

    @After
    fun clearRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setRemoteValues(emptyMap<String, String>())
        // Activating the emptied values leaves the next test with the defaults.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /** Opens the paywall once remote config's paywall_main_json holds [json]; null leaves the config empty. */
    private fun paywallWith(json: String?, intro: IntroSetup? = null): Activity {
        // Remote values are set and activated before the activity is built, so the paywall reads
        // the config on its first load.
        FirebaseRemoteConfig.getInstance().setRemoteValues(json?.let { mapOf("paywall_main_json" to it) } ?: emptyMap<String, String>())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        return Robolectric.buildActivity(PaywallActivity::class.java, PaywallActivity.createIntent(app, setup, intro)).setup().get()
    }

    private fun showsDialogOn(activity: Activity, buttonId: Int) {
        activity.findViewById<View>(buttonId)!!.performClick()
        // The click must raise an AlertDialog. The dialog is then dismissed and the helper waits
        // until none is showing, so the next click starts clean.
        assertTrue(idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        ShadowDialog.getLatestDialog().dismiss()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
    }

    /** Buying fails with the error dialog, restoring finds nothing, closing gives no result. */
    private fun buyFailsThenClose(activity: Activity, restoreId: Int, closeId: Int) {
        showsDialogOn(activity, R.id.goProButton)
        showsDialogOn(activity, restoreId)
        activity.findViewById<View>(closeId)!!.performClick()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun nativePaywall() {
        val activity = paywallWith(null)
        // With no config the native layout shows, and the subtitle proves the price placeholder
        // was replaced.
        assertTrue(idleUntil { activity.findViewById<TextView>(R.id.subtitle)?.text?.toString() == "Only $29.99 a year" })
        buyFailsThenClose(activity, R.id.restoreButton, R.id.navButton)
    }

    @Test
    fun pagerPaywallFromRemoteConfig() {
        val activity = paywallWith("""{"type":"Pager","title1Text":"Tune faster","buttonSubtitleText":"%price_per_period% a year"}""")
        assertTrue(idleUntil { activity.findViewById<TextView>(R.id.titleView)?.text?.toString() == "Tune faster" })
        val button = activity.findViewById<View>(R.id.goProButton)!!
        assertTrue(idleUntil { button.findViewById<TextView>(R.id.subtitle)?.text?.toString() == "$29.99 a year" })
        // The pager layout uses different ids for its restore and close buttons, so they are
        // passed in.
        buyFailsThenClose(activity, R.id.restorePurchase, R.id.navIcon)
    }

    @Test
    fun rewardedAdEarnsAPeriodOfPro() {
        // The ad is handed to StandInAds before launch, so the paywall's ad load finds it.
        val ad = RewardedAd().also { StandInAds.supply(it) }
        // P1D is one day, which the result expects as 24 × 60 × 60 × 1000 = 86,400,000 ms.
        val activity = paywallWith("""{"buttonMode":"RewardedAd","rewardedAdUnitId":"paywall_rewarded","rewardedPeriodLength":"P1D"}""")
        assertTrue(idleUntil { activity.findViewById<View>(R.id.adButton)?.visibility == View.VISIBLE })

        activity.findViewById<View>(R.id.adButton)!!.performClick()
        assertTrue(idleUntil { ad.isShowing })
        // The reward is earned before the ad closes; the activity then finishes with the earned
        // period as its result.
        ad.earnReward()
        ad.dismiss()

        assertTrue(idleUntil { activity.isFinishing })
        val result = PaywallContract().parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        assertEquals(PaywallResult.RewardedPeriodEarned(24 * 60 * 60 * 1000L), result)
    }

    @Test
    fun introPagesThenThePaywall() {
        val activity = paywallWith("""{"showIntro":true}""", IntroSetup("Tune", 0, "Practise", 0, "Go further", 0, "Continue"))
        assertTrue(idleUntil { activity.findViewById<View>(R.id.continueButton) != null })

        // pages 1 and 2 move on; on page 3 the intro ends
        repeat(3) {
            activity.findViewById<View>(R.id.continueButton)!!.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue(idleUntil { activity.findViewById<TextView>(R.id.subtitle)?.text?.toString() == "Only $29.99 a year" })
    }
}
