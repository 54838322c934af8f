package app.paywall

import domain.PurchaseProParams
import purchase.PurchaseResult
import usecase.ResultLauncher
import usecase.UseCase

/**
 * Buys a product through the store. registerLauncher gives a launcher whose outcomes go to the callback.
 */
interface PurchaseUpdater : UseCase<PurchaseResult, PurchaseProParams> {
    fun registerLauncher(callback: (Result<PurchaseResult>) -> Unit): ResultLauncher<PurchaseResult, PurchaseProParams>
}
