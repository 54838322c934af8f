/*
 * Params carrying a restore flag, false by default, for the entitlements lookup.
 */
package app.paywall

data class GetActiveEntitlementsUseCaseParams(
    val restore: Boolean = false
)
