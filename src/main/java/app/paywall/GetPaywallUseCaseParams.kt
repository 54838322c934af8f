package app.paywall

import android.app.Activity

/**
 * What to buy: the product of the offering (an empty or null offering means the current one).
 */
data class GetPaywallUseCaseParams(
    val activity: Activity,
    val offeringId: String?,
    val productId: String?,
)
