/*
 * Drives PurchasesHolder's use cases on the main thread through awaitMain and checks their
 * outcomes against StandInStore. The first test shows that entitlement sync and a pro check find
 * nothing for a fresh user. The second shows that a purchase succeeds only after StandInStore
 * approves purchases, and that a later pro check then reports the bought product. After each test
 * the store is reset and entitlements are reloaded, so a purchase made in one test does not reach
 * the next.
 */
package app.paywall

import android.app.Activity
import app.paywall.support.PurchasesHolder
import com.revenuecat.purchases.StandInStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Billing through the store stand-in: a fresh user owns nothing and a purchase ends unpaid. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The store forgets what was bought, and a restore brings the app's cached entitlements in line. */
    @After
    fun resetStore() {
        StandInStore.reset()
        // Going through awaitMain makes the reload finish before the next test starts; its result
        // is not checked.
        awaitMain { PurchasesHolder.getInstance(app).activeEntitlementsUseCase(GetActiveEntitlementsUseCaseParams(true)) }
    }

    @Test
    fun entitlementSyncLeavesFreshUserFree() {
        val holder = PurchasesHolder.getInstance(app)
        val entitlements = awaitMain { holder.activeEntitlementsUseCase(GetActiveEntitlementsUseCaseParams(false)) }
        assertTrue(entitlements.getOrThrow().none { it.entitlementId == "pro" })
        val check = awaitMain { holder.createPurchasesAdapter()(CheckPurchaseUseCaseParams(true)) }
        assertFalse(check.getOrThrow().isPurchased)
    }

    @Test
    fun purchaseEndsUnpaidUnlessTheStoreTakesThePayment() {
        val holder = PurchasesHolder.getInstance(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val unpaid = awaitMain { holder.paywallUseCase(GetPaywallUseCaseParams(activity, null, "pro_yearly")) }
        // Before approvePurchases is called, the purchase fails with IllegalStateException instead
        // of returning a result marked unpaid.
        assertTrue(unpaid.exceptionOrNull() is IllegalStateException)

        // A product the offering does not hold is no purchase either.
        StandInStore.approvePurchases(true)
        assertTrue(awaitMain { holder.paywallUseCase(GetPaywallUseCaseParams(activity, "sales", "pro_yearly")) }.isFailure)

        assertTrue(awaitMain { holder.paywallUseCase(GetPaywallUseCaseParams(activity, null, "pro_monthly")) }.getOrThrow().isPurchased)
        val check = awaitMain { holder.createPurchasesAdapter()(CheckPurchaseUseCaseParams(false)) }.getOrThrow()
        assertEquals("pro_monthly", check.sku)
    }
}
