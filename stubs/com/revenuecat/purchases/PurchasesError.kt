// Stands in for the RevenueCat SDK's error types (com.revenuecat.purchases:purchases): the members the app calls.
package com.revenuecat.purchases

enum class PurchasesErrorCode { StoreProblemError, ProductAlreadyPurchasedError }

class PurchasesError(val code: PurchasesErrorCode, val message: String)
