// Not part of the RevenueCat SDK: the store behind the Purchases stand-in. Its catalogue is what the store would list
// for this app; what the customer owns is kept for the process. No purchase goes through unless a test's own call to
// approvePurchases allows it.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.PricingPhase
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.SubscriptionOption
import com.revenuecat.purchases.models.SubscriptionOptions

object StandInStore {
    /** The entitlement every product of the catalogue grants. */
    private const val ENTITLEMENT = "pro"
    private const val CURRENT = "default"

    private val yearly = Period(1, Period.Unit.YEAR, "P1Y")
    private val monthly = Period(1, Period.Unit.MONTH, "P1M")
    private val weekTrial = SubscriptionOptions(SubscriptionOption(PricingPhase(Period(1, Period.Unit.WEEK, "P1W"))))

    private fun subscription(id: String, formatted: String, micros: Long, period: Period, trial: SubscriptionOptions?) =
        StoreProduct(id, ProductType.SUBS, Price(formatted, micros, "USD"), period, trial)

    /** Offerings by id, each with its packages in the order the store lists them: yearly (with a trial), then monthly. */
    private val catalogue = listOf(
        Offering(CURRENT, listOf(
            Package("\$rc_annual", subscription("pro_yearly", "$29.99", 29_990_000, yearly, weekTrial)),
            Package("\$rc_monthly", subscription("pro_monthly", "$4.99", 4_990_000, monthly, null)))),
        Offering("sales", listOf(
            Package("\$rc_annual", subscription("pro_yearly_sale", "$19.99", 19_990_000, yearly, weekTrial)),
            Package("\$rc_monthly", subscription("pro_monthly_sale", "$2.99", 2_990_000, monthly, null)))),
    ).associateBy { it.identifier }

    private val owned = LinkedHashSet<String>()
    private var approving = false

    fun offerings() = Offerings(catalogue[CURRENT], catalogue)

    fun customerInfo() = CustomerInfo(EntitlementInfos(owned.associate { ENTITLEMENT to EntitlementInfo(ENTITLEMENT, it) }))

    /** True when the store took the payment: only after a test's approvePurchases(true). */
    fun buy(product: StoreProduct): Boolean {
        if (approving) owned.add(product.id)
        return approving
    }

    /** Test hook: from now on purchases go through (true) or end unpaid (false). */
    @JvmStatic
    fun approvePurchases(approve: Boolean) {
        approving = approve
    }

    /** Test hook: purchases end unpaid again and the customer owns nothing. */
    @JvmStatic
    fun reset() {
        approving = false
        owned.clear()
    }
}
