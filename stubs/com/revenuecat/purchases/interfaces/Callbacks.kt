// Stands in for the RevenueCat SDK's callbacks (com.revenuecat.purchases:purchases): the members the app calls.
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.models.StoreTransaction

interface ReceiveOfferingsCallback {
    fun onReceived(offerings: Offerings)
    fun onError(error: PurchasesError)
}

interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)
    fun onError(error: PurchasesError)
}

interface PurchaseCallback {
    fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo)
    fun onError(error: PurchasesError, userCancelled: Boolean)
}
