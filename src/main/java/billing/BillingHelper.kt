package billing

import android.app.Activity
import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Wraps a Purchases instance in suspend functions. Each public call first makes sure offerings are
 * loaded through runSingleInit, then either looks up packages in the cached offerings or fetches
 * customer info and caches the active entitlements. With a null purchases, initialization returns
 * false without making any request.
 */
class BillingHelper(private val purchases: Purchases?) {
    /**
     * Filled from offerings.current; used when no offering id is given, and as the fallback in
     * getProduct and getProducts.
     */
    private var currentOffering: Offering? = null
    /**
     * Offerings keyed by identifier, consulted only when a non-empty offering id is passed.
     */
    private var allOfferings: Map<String, Offering>? = null
    /**
     * True while getOfferings is pending; runSingleInit polls it every 100 ms so that concurrent
     * callers wait instead of starting a second fetch.
     */
    private var loading = false
    /**
     * True while a restore or customer-info request is pending; getActiveEntitlements polls it the
     * same way.
     */
    private var restoring = false
    private var initialized = false
    /**
     * Null until customer info has been applied; after that, getActiveEntitlements returns it
     * directly when restore is false.
     */
    private var activeEntitlements: List<Entitlement>? = null

    private fun findPackage(offeringId: String?): Package? {
        if (!initialized) throw IllegalStateException("Purchases isn't initialized")
        // A null or empty id selects the current offering; an unknown id yields no offering, so
        // the result is null.
        val offering = if (offeringId.isNullOrEmpty()) currentOffering else allOfferings?.get(offeringId)
        // Only the first of the offering's available packages is returned.
        return offering?.availablePackages?.firstOrNull()
    }

    private fun findPackageByProduct(offeringId: String?, productId: String?): Package? {
        if (!initialized) throw IllegalStateException("Purchases isn't initialized")
        val offering = if (offeringId.isNullOrEmpty()) currentOffering else allOfferings?.get(offeringId)
        // Compares against the store product id with ==, so a null productId matches no package.
        return offering?.availablePackages?.firstOrNull { it.product.id == productId }
    }

    private fun listPackages(offeringId: String?): List<Package> {
        if (!initialized) throw IllegalStateException("Purchases isn't initialized")
        val offering = if (offeringId.isNullOrEmpty()) currentOffering else allOfferings?.get(offeringId)
        // A missing offering gives an empty list, which getProducts takes as its cue to fall back
        // to the current offering.
        return offering?.availablePackages ?: emptyList()
    }

    private suspend fun verifyBilling(): Boolean {
        // Without a Purchases instance this returns false and leaves loading and initialized
        // unchanged.
        val p = purchases ?: return false
        loading = true
        return suspendCoroutine { continuation ->
            p.getOfferings(object : ReceiveOfferingsCallback {
                // Ignores any further callback after the first, because resuming a continuation
                // twice throws.
                var resumed = false

                override fun onError(error: PurchasesError) {
                    if (resumed) return
                    // On failure, initialized is cleared and loading is reset so that a later call
                    // retries; the caller receives an IllegalStateException with the store's
                    // message.
                    setInitialized(false)
                    setLoading(false)
                    continuation.resumeWithException(IllegalStateException(error.message))
                    resumed = true
                    Log.e("Self-check", "Billing: Failed")
                }

                override fun onReceived(offerings: Offerings) {
                    if (resumed) return
                    // The caches are filled before initialized is set and loading is cleared,
                    // because waiting callers read them as soon as loading turns false.
                    setCurrentOffering(offerings.current)
                    setAllOfferings(offerings.all)
                    setInitialized(true)
                    setLoading(false)
                    continuation.resume(true)
                    resumed = true
                    Log.i("Self-check", "Billing: Passed")
                }
            })
        }
    }

    private fun applyCustomerInfo(info: CustomerInfo) {
        if (!initialized) throw IllegalStateException("Purchases isn't initialized")
        // Only active entitlements are kept; each becomes an Entitlement of its identifier and
        // product identifier, replacing the previous list.
        val entitlements = info.entitlements.active
        activeEntitlements = entitlements.values.map { Entitlement(it.identifier, it.productIdentifier) }
    }

    /**
     * With restore, the store's purchases are restored; without, the customer info is only fetched.
     */
    private suspend fun restoreEntitlements(restore: Boolean): List<Entitlement> {
        if (!initialized) throw IllegalStateException("Purchases isn't initialized")
        // Set before the request is made so that concurrent getActiveEntitlements calls wait for
        // this result.
        restoring = true
        return suspendCoroutine { continuation ->
            val callback = object : ReceiveCustomerInfoCallback {
                var resumed = false

                override fun onError(error: PurchasesError) {
                    if (resumed) return
                    setRestoring(false)
                    continuation.resumeWithException(IllegalStateException(error.message))
                    resumed = true
                }

                override fun onReceived(customerInfo: CustomerInfo) {
                    if (resumed) return
                    applyCustomerInfo(customerInfo)
                    setRestoring(false)
                    // applyCustomerInfo has just assigned activeEntitlements, so the non-null
                    // assertion holds here.
                    continuation.resume(activeEntitlements!!)
                    resumed = true
                }
            }
            // restorePurchases syncs the store's purchases; getCustomerInfo only reads the current
            // customer info.
            if (restore) purchases!!.restorePurchases(callback) else purchases!!.getCustomerInfo(callback)
        }
    }

    private suspend fun runSingleInit(): Boolean {
        // After the wait, a successful earlier fetch means initialized is true and no second fetch
        // is made; after a failed one, this caller starts a new fetch.
        while (loading) delay(100)
        if (initialized) return true
        return verifyBilling()
    }

    suspend fun getActiveEntitlements(restore: Boolean): List<Entitlement> {
        // The Boolean result is ignored; if initialization did not succeed, the initialized check
        // in restoreEntitlements throws.
        if (!initialized) withContext(Dispatchers.Main) { runSingleInit() }
        if (!restore && activeEntitlements != null) return activeEntitlements!!
        // Recording whether a restore was already running lets this caller reuse that result
        // instead of issuing another request.
        val wasRestoring = restoring
        while (restoring) delay(100)
        // For example, if caller B arrives while A is restoring, B waits and then returns A's
        // list; a caller that arrives when nothing is running goes on to make its own request.
        if (wasRestoring && activeEntitlements != null) return activeEntitlements!!
        return restoreEntitlements(restore)
    }

    suspend fun getProduct(offeringId: String?): StoreProduct {
        if (!initialized) withContext(Dispatchers.Main) { runSingleInit() }
        // An unknown offering id falls back to the current offering's first package; it throws
        // only when that is missing too.
        val pkg = findPackage(offeringId) ?: currentOffering?.availablePackages?.firstOrNull()
        return pkg?.product ?: throw IllegalStateException("No such offering or package")
    }

    suspend fun getProducts(offeringId: String?): List<StoreProduct> {
        if (!initialized) withContext(Dispatchers.Main) { runSingleInit() }
        var list: List<Package> = listPackages(offeringId)
        // Mirrors getProduct: an unknown or empty offering falls back to the current offering's
        // packages.
        if (list.isEmpty()) list = currentOffering?.availablePackages ?: emptyList()
        if (list.isEmpty()) throw IllegalStateException("No such offering or package")
        return list.map { it.product }
    }

    suspend fun initialize(): Boolean {
        // This fast path skips the switch to the main dispatcher.
        if (initialized) return true
        // Because runSingleInit runs on Dispatchers.Main and nothing suspends between its loop
        // ending and verifyBilling setting loading, two callers cannot both start a fetch.
        return withContext(Dispatchers.Main) { runSingleInit() }
    }

    suspend fun launchPurchaseFlow(activity: Activity, offeringId: String?, productId: String?): Boolean {
        if (!initialized) withContext(Dispatchers.Main) { runSingleInit() }
        // Both ids must match here, and unlike getProduct there is no fallback, so a missing
        // package throws.
        val pkg = findPackageByProduct(offeringId, productId)
            ?: throw IllegalStateException("No such offering or package")
        return purchasePackage(activity, pkg)
    }

    private suspend fun purchasePackage(activity: Activity, pkg: Package): Boolean {
        if (!initialized) throw IllegalStateException("Purchases isn't initialized")
        return suspendCoroutine { continuation ->
            val params = PurchaseParams.Builder(activity, pkg).build()
            purchases!!.purchase(params, object : PurchaseCallback {
                var resumed = false

                override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                    if (resumed) return
                    // Refreshes the cached entitlements from the purchase's customer info so that
                    // getActiveEntitlements without restore reflects the new purchase.
                    applyCustomerInfo(customerInfo)
                    continuation.resume(true)
                    resumed = true
                }

                override fun onError(error: PurchasesError, userCancelled: Boolean) {
                    if (resumed) return
                    // Already owning the product counts as success and a user cancel returns
                    // false, while any other error is thrown; activeEntitlements is left unchanged
                    // on all three paths.
                    if (error.code == PurchasesErrorCode.ProductAlreadyPurchasedError) {
                        continuation.resume(true)
                    } else if (userCancelled) {
                        continuation.resume(false)
                    } else {
                        continuation.resumeWithException(IllegalStateException(error.message))
                    }
                    resumed = true
                }
            })
        }
    }

    /**
     * These setters are called from the store callbacks above to update the shared state.
     */
    private fun setAllOfferings(offerings: Map<String, Offering>?) {
        allOfferings = offerings
    }

    private fun setInitialized(value: Boolean) {
        initialized = value
    }

    private fun setLoading(value: Boolean) {
        loading = value
    }

    private fun setCurrentOffering(offering: Offering?) {
        currentOffering = offering
    }

    private fun setRestoring(value: Boolean) {
        restoring = value
    }
}
