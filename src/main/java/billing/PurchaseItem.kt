package billing

/** An active entitlement and the product that grants it. */
data class PurchaseItem(val entitlementId: String, val productId: String) {
    val identifier: String get() = entitlementId
    val productIdentifier: String get() = productId
}

typealias Entitlement = PurchaseItem
