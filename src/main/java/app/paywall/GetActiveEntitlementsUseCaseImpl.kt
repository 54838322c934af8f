/*
 * Passes the restore flag straight to the billing helper and returns its entitlement list
 * unchanged.
 */
package app.paywall

import billing.BillingHelper
import billing.Entitlement

class GetActiveEntitlementsUseCaseImpl(private val billing: BillingHelper) :
    GetActiveEntitlementsUseCase {

    override suspend fun invoke(params: GetActiveEntitlementsUseCaseParams): List<Entitlement> {
        return billing.getActiveEntitlements(
            params.restore
        )
    }
}
