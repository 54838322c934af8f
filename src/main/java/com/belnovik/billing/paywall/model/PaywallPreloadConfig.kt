package com.belnovik.billing.paywall.model

/** The part of a paywall config that the preload needs. */
class PaywallPreloadConfig {
    var revenueCatOffering: String? = null
    var buttonMode: String? = null
    var rewardedAdUnitId: String? = null
    var type: String? = null
    var url: String? = null
    var rewardedPeriodLength: String = "P1D"
}
