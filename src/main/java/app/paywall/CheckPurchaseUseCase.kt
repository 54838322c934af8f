/*
 * Declares the use case type mapping purchase-check params to CheckPurchaseResult.
 */
package app.paywall

import usecase.UseCase
import model.CheckPurchaseResult

interface CheckPurchaseUseCase : UseCase<CheckPurchaseResult, CheckPurchaseUseCaseParams>
