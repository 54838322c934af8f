/*
 * Holds the key suffix used after "paywall_" and the refresh flag for loading the paywall config.
 */
package app.paywall

data class LoadPaywallConfigUseCaseParams(
    val prefix: String, 
    val refresh: Boolean
)
