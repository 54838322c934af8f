// Stands in for the RevenueCat SDK's product models (com.revenuecat.purchases:purchases): the members the app calls.
package com.revenuecat.purchases.models

import com.revenuecat.purchases.ProductType

/** A price as the store lists it, in millionths of the currency's unit. */
class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

/** A billing period, such as 1 YEAR, "P1Y". */
class Period(val value: Int, val unit: Unit, val iso8601: String) {
    enum class Unit { DAY, WEEK, MONTH, YEAR }
}

class PricingPhase(val billingPeriod: Period)

class SubscriptionOption(val freePhase: PricingPhase?)

/** A subscription's ways to buy it; freeTrial is the one that starts with a free phase. */
class SubscriptionOptions(val freeTrial: SubscriptionOption?)

class StoreProduct(
    val id: String,
    val type: ProductType,
    val price: Price,
    val period: Period?,
    val subscriptionOptions: SubscriptionOptions?,
)

class StoreTransaction(val productId: String)
