package app.paywall

import com.belnovik.billing.paywall.model.PaywallSetup

/** Input for [GetPaywallPlaceholdersUseCase]. */
data class GetPaywallPlaceholdersUseCaseParams(
    val setup: PaywallSetup,
    val rewardedPeriodLength: String
)
