// Stands in for the RevenueCat SDK's offerings model (com.revenuecat.purchases:purchases): the members the app calls.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreProduct

enum class ProductType { SUBS, INAPP }

class Package(val identifier: String, val product: StoreProduct)

class Offering(val identifier: String, val availablePackages: List<Package>)

/** All offerings by id, and the one the store marks as current. */
class Offerings(val current: Offering?, val all: Map<String, Offering>)
