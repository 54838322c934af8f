package app.paywall

import usecase.UseCase

/**
 * Fetches the paywall config and preloads any resources (WebView, rewarded ad)
 * referenced by it.
 */
interface PreloadPaywallUseCase : UseCase<Unit, PreloadPaywallUseCaseParams>
