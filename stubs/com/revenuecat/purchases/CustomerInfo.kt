// Stands in for the RevenueCat SDK's customer info (com.revenuecat.purchases:purchases): the members the app calls.
package com.revenuecat.purchases

class EntitlementInfo(val identifier: String, val productIdentifier: String)

class EntitlementInfos(val active: Map<String, EntitlementInfo>)

class CustomerInfo(val entitlements: EntitlementInfos)
