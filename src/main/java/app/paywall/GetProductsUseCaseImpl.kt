package app.paywall

import billing.BillingHelper
import com.revenuecat.purchases.models.StoreProduct

/**
 * Fetches products for a given offering. If that fails and the params allow it,
 * retries once with the default offering; otherwise the error is rethrown.
 */
class GetProductsUseCaseImpl(
    private val billing: BillingHelper
) : GetProductsUseCase {

    override suspend operator fun invoke(params: GetProductsUseCaseParams): List<StoreProduct> {
        val offeringId = params.offeringId
        return try {
            billing.getProducts(offeringId)
        } catch (e: Exception) {
            // Retrying with null only makes sense when a specific offering was requested; a failed
            // default request is rethrown rather than repeated.
            if (params.fallbackToDefault && offeringId != null) billing.getProducts(null)
            else throw e
        }
    }
}
