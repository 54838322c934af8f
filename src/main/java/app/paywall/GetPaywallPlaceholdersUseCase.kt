/*
 * Declares the use case that turns its params into PaywallPlaceholders values.
 */
package app.paywall

import usecase.UseCase

interface GetPaywallPlaceholdersUseCase :
    UseCase<PaywallPlaceholders, GetPaywallPlaceholdersUseCaseParams>
