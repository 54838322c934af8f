// Stands in for the RevenueCat SDK's Purchases client (com.revenuecat.purchases:purchases), a billing service that
// cannot be had here (no RevenueCat server, no Play Store): the members the app calls. Offerings come from the
// stand-in's catalogue (StandInStore); a purchase ends in the store's error, unpaid, and customer info and restore find
// no entitlement, unless a test's own call to StandInStore.approvePurchases lets a purchase go through.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.StoreTransaction
import java.util.UUID

enum class LogLevel { INFO }

/** The stand-in has no server to give the key to. */
class PurchasesConfiguration private constructor() {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") apiKey: String) {
        fun build() = PurchasesConfiguration()
    }
}

class PurchaseParams private constructor(val packageToPurchase: Package) {
    class Builder(@Suppress("UNUSED_PARAMETER") activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(packageToPurchase)
    }
}

class Purchases private constructor(val appUserID: String) {
    // The SDK sends these attributes to its server with the customer; the stand-in has no server and nothing reads them.
    fun collectDeviceIdentifiers() {}

    fun setFirebaseAppInstanceID(@Suppress("UNUSED_PARAMETER") firebaseAppInstanceID: String?) {}

    fun setOnesignalID(@Suppress("UNUSED_PARAMETER") onesignalID: String?) {}

    fun getOfferings(callback: ReceiveOfferingsCallback) =
        post { callback.onReceived(StandInStore.offerings()) }

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) =
        post { callback.onReceived(StandInStore.customerInfo()) }

    fun restorePurchases(callback: ReceiveCustomerInfoCallback) =
        post { callback.onReceived(StandInStore.customerInfo()) }

    /** The store takes no payment here: the purchase fails with its error, not as cancelled by the user. */
    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) = post {
        val product = purchaseParams.packageToPurchase.product
        if (StandInStore.buy(product)) {
            callback.onCompleted(StoreTransaction(product.id), StandInStore.customerInfo())
        } else {
            callback.onError(PurchasesError(PurchasesErrorCode.StoreProblemError, "The store took no payment"), false)
        }
    }

    /** Results reach the caller later on the main thread, as from the SDK. */
    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private var instance: Purchases? = null

        @JvmStatic
        var logLevel = LogLevel.INFO

        @JvmStatic
        val isConfigured get() = instance != null

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException(
                "There is no singleton instance. Configure Purchases before using it.")

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases("\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")).also { instance = it }
    }
}
