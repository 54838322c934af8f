package com.belnovik.billing.paywall.model

/** What a paywall returns: a purchased product, or a period of pro earned with a rewarded ad. */
sealed class PaywallResult : SerialParcelable() {
    data class Purchased(val productId: String?) : PaywallResult()
    data class RewardedPeriodEarned(val periodMillis: Long) : PaywallResult()
}
