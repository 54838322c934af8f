package app.paywall

import core.UseCase

/**
 * Builds paywall display strings and URL parameters from the setup.
 */
interface GetPaywallPlaceholdersUseCase :
    UseCase<PaywallPlaceholders, GetPaywallPlaceholdersUseCaseParams>
