package app.paywall

import usecase.UseCase
import com.belnovik.billing.paywall.model.PaywallConfig

/**
 * Loads the paywall config from remote config and applies it to a new [PaywallConfig].
 */
interface LoadPaywallConfigUseCase : UseCase<PaywallConfig, LoadPaywallConfigUseCaseParams>
