package app.paywall

/**
 * Mutable set of price and period values substituted for placeholders in the paywall.
 */
data class PaywallPlaceholders(
    var originalPricePerPeriod: String = "...",
    var priceRatio: String = "...",
    var pricePerPeriod: String = "...",
    var proPeriodLength: String = "...",
    var proPeriodLengthNumber: String = "...",
    var proPeriodLengthUnit: String = "...",
    var trialLength: String = "...",
    var rewardedPeriodLength: String = "...",
    var rewardedPeriodMs: Long = 0,
    var urlParamsPlaceholder: String = "",
)
