package purchase

/**
 * Outcome of a pro check or a purchase: whether the user holds pro, and with which product.
 */
data class PurchaseCheck(val isPurchased: Boolean, val sku: String? = null) {
    val isPro: Boolean get() = isPurchased
}

typealias PurchaseResult = PurchaseCheck
