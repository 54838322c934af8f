package app.paywall

import android.os.Looper
import app.paywall.support.PurchasesHolder
import billing.BillingHelper
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.TestStoreProduct
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val yearly = TestStoreProduct("pro_yearly", "Pro", "Pro yearly", "", Price("$29.99", 29_990_000, "USD"),
    Period(1, Period.Unit.YEAR, "P1Y"), Period(1, Period.Unit.WEEK, "P1W"), null)
val monthly = TestStoreProduct("pro_monthly", "Pro", "Pro monthly", "", Price("$4.99", 4_990_000, "USD"),
    Period(1, Period.Unit.MONTH, "P1M"), null, null)

fun offering(id: String, product: TestStoreProduct) =
    Offering(id, id, emptyMap<String, Any>(), listOf(Package("\$rc_$id", PackageType.CUSTOM, product, id)))

/** Puts the offerings in the helper's cache, as a successful fetch from the store would (the first is current). */
fun BillingHelper.holdOfferings(vararg offerings: Offering) = apply {
    fun set(name: String, value: Any?) = BillingHelper::class.java.getDeclaredField(name).also { it.isAccessible = true }.set(this, value)
    set("initialized", true)
    set("currentOffering", offerings.first())
    set("allOfferings", offerings.associateBy { it.identifier })
}

/** Gives the holder a billing helper on RevenueCat (configured again if it was not) that holds these offerings. */
fun PurchasesHolder.holdOfferings(vararg offerings: Offering): BillingHelper =
    BillingHelper(getPurchases()).holdOfferings(*offerings).also { helper ->
        PurchasesHolder::class.java.getDeclaredField("repositoryInstance").also { it.isAccessible = true }.set(this, helper)
    }

/** Idles the main looper (letting background work run) until the condition holds or 30 s pass. */
fun idleUntil(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    return condition()
}

/** Runs a suspending call on the main thread, as the app does, and waits for its outcome. */
@Suppress("OPT_IN_USAGE")
fun <T> awaitMain(block: suspend () -> T): Result<T> {
    val call = MainScope().async { runCatching { block() } }
    return if (idleUntil { call.isCompleted }) call.getCompleted() else Result.failure(IllegalStateException("still running"))
}
