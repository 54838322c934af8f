package app.paywall

/**
 * @param fallbackToDefault If true, fall back to default offering when the given one fails.
 */
data class GetProductsUseCaseParams(
    val offeringId: String?,
    val fallbackToDefault: Boolean = false,
)
