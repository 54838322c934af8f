/*
 * Declares the use case returning active billing entitlements for given params.
 */
package app.paywall

import billing.Entitlement
import usecase.UseCase

interface GetActiveEntitlementsUseCase : UseCase<@JvmSuppressWildcards List<Entitlement>, GetActiveEntitlementsUseCaseParams>
