/*
 * Runs a store purchase through BillingHelper and pairs its boolean outcome with the requested
 * product id. It can be called as a suspend call or through a callback launcher.
 */
package app.paywall

import billing.BillingHelper
import domain.PurchaseProParams
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import purchase.PurchaseResult
import usecase.ResultLauncher

class PurchaseUpdaterImpl(private val repo: BillingHelper) : PurchaseUpdater {

    /** A cancelled purchase gives PurchaseResult(false); a store error is thrown. */
    override suspend fun invoke(params: PurchaseProParams): PurchaseResult =
        PurchaseResult(repo.launchPurchaseFlow(params.activity, params.offeringId, params.productId), params.productId)

    override fun registerLauncher(callback: (Result<PurchaseResult>) -> Unit) =
        object : ResultLauncher<PurchaseResult, PurchaseProParams> {
            override fun execute(params: PurchaseProParams) {
                // Each execute starts a new main-scope coroutine. runCatching turns a thrown store
                // error into a failed Result instead of letting it escape.
                MainScope().launch { callback(runCatching { invoke(params) }) }
            }
        }
}
