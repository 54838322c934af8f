/*
 * Mutable holder that the placeholders use case fills field by field; fields of any step that
 * fails stay null, and rewardedPeriodMs stays zero.
 */
package app.paywall

class PaywallPlaceholders(
    var originalPricePerPeriod: String? = null,
    var pricePerPeriod: String? = null,
    var priceRatio: String? = null,
    var proPeriodLength: String? = null,
    var proPeriodLengthNumber: String? = null,
    var proPeriodLengthUnit: String? = null,
    var rewardedPeriodLength: String? = null,
    var rewardedPeriodMs: Long = 0L,
    var trialLength: String? = null,
    var urlParamsPlaceholder: String? = null,
)
