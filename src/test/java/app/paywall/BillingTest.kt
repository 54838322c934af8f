package app.paywall

import android.Manifest
import android.app.Activity
import app.paywall.support.PurchasesHolder
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** RevenueCat for real, with no store and no network: everything answers unpaid. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun allowInternet() = shadowOf(app).grantPermissions(Manifest.permission.INTERNET)

    @Test
    fun entitlementSyncLeavesFreshUserFree() {
        val holder = PurchasesHolder.getInstance(app)
        val entitlements = awaitMain { holder.activeEntitlementsUseCase(GetActiveEntitlementsUseCaseParams(false)) }
        assertFalse(entitlements.getOrDefault(emptyList()).any { it.entitlementId == "pro" })
        val check = awaitMain { holder.createPurchasesAdapter()(CheckPurchaseUseCaseParams(false)) }
        assertFalse(check.getOrNull()?.isPurchased ?: false)
    }

    @Test
    fun purchaseEndsUnpaid() {
        val holder = PurchasesHolder.getInstance(app)
        holder.holdOfferings(offering("default", yearly))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val purchase = awaitMain { holder.paywallUseCase(GetPaywallUseCaseParams(activity, null, yearly.id)) }
        println("purchase: $purchase")
        assertFalse(purchase.getOrNull()?.isPurchased ?: false)
    }
}
