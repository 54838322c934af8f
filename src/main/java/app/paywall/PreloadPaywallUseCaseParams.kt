package app.paywall

import com.belnovik.billing.paywall.model.PaywallSetup

/**
 * placement selects the config "paywall_<placement>_"; with refresh the preload waits for its resources.
 */
data class PreloadPaywallUseCaseParams(
    val placement: String,
    val setup: PaywallSetup,
    val refresh: Boolean,
)
