/*
 * Another name for app.paywall.GetPaywallUseCaseParams; both name one type, with no conversion.
 */
package domain

typealias PurchaseProParams = app.paywall.GetPaywallUseCaseParams
