/*
 * Reports a purchase as active when billing returns an entitlement whose identifier equals "pro"
 * ignoring case, and carries that entitlement's product identifier; otherwise it reports false.
 */
package app.paywall

import billing.BillingHelper
import model.CheckPurchaseResult

class CheckPurchaseUseCaseImpl(private val billing: BillingHelper) : CheckPurchaseUseCase {
    override suspend fun invoke(params: CheckPurchaseUseCaseParams): CheckPurchaseResult {
        val subs =
            billing.getActiveEntitlements(params.restore).firstOrNull { "pro".equals(it.identifier, true) }
        return subs?.let { CheckPurchaseResult(true, it.productIdentifier) } ?: CheckPurchaseResult(false)
    }
}
