package com.belnovik.billing.paywall.model

/** The raw JSON text of a paywall config. */
class PaywallJsonConfig {
    var json: String? = null
}
