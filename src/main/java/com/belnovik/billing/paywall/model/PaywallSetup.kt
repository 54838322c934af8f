package com.belnovik.billing.paywall.model

/**
 * What the app asks of one paywall opening: the offerings, where the config and events go, the
 * default texts and image, the legal links and install attribution for the web paywall's URL.
 */
data class PaywallSetup @JvmOverloads constructor(
    val offeringId: String,
    val originalOfferingId: String?,
    val configPrefix: String,
    val refreshConfig: Boolean,
    val eventsPrefix: String,
    val source: String,
    val termsOfServiceLink: String,
    val privacyPolicyLink: String,
    val titleText: String,
    val subtitleText: String,
    val imageResId: Int,
    val placeholders: Map<String, String>? = null,
    val installSource: String? = null,
    val installMedium: String? = null,
    val installCampaign: String? = null,
    val installGclid: String? = null,
) : SerialParcelable()
