package app.paywall

import com.belnovik.billing.paywall.model.PaywallSetup

/**
 * rewardedPeriodLength must be an ISO-8601 period accepted by Duration.parsePeriod.
 */
data class GetPaywallPlaceholdersUseCaseParams(
    val setup: PaywallSetup,
    val rewardedPeriodLength: String,
)
