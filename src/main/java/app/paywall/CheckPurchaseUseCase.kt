package app.paywall

import core.UseCase
import model.CheckPurchaseResult

/**
 * Answers whether the user holds the pro entitlement.
 */
interface CheckPurchaseUseCase : UseCase<CheckPurchaseResult, CheckPurchaseUseCaseParams>
