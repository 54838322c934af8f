/*
 * Lazily builds and caches one RevenueCat Purchases client and one BillingHelper wrapped around
 * it. It then hands out new use-case objects that share that BillingHelper and, where needed, the
 * paywall SDK's tracker or remote config. Callers reach it through the companion's getInstance,
 * which keeps one holder in a static field, built on the application context. Asking for any use
 * case first builds the BillingHelper, which in turn triggers the Purchases setup on first use.
 */
package app.paywall.support

import android.content.Context
import app.paywall.CheckPurchaseUseCase
import app.paywall.CheckPurchaseUseCaseImpl
import app.paywall.GetActiveEntitlementsUseCase
import app.paywall.GetActiveEntitlementsUseCaseImpl
import app.paywall.GetPaywallPlaceholdersUseCase
import app.paywall.GetPaywallPlaceholdersUseCaseImpl
import app.paywall.GetProductsUseCase
import app.paywall.GetProductsUseCaseImpl
import app.paywall.LoadPaywallConfigUseCase
import app.paywall.LoadPaywallConfigUseCaseImpl
import app.paywall.PreloadPaywallUseCase
import app.paywall.PreloadPaywallUseCaseImpl
import app.paywall.PurchaseUpdater
import app.paywall.PurchaseUpdaterImpl
import billing.BillingHelper
import billing.R.string as StringRes
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import usecase.MetaDataReader.getMetaData
import paywall.PaywallSdk

class PurchasesHolder(private val app: Context) {
    /**
     * Resolved only when a use case needing the tracker or remote config is first created.
     */
    private val backend by lazy { PaywallSdk.getInstance(app) }

    private var purchasesInstance: Purchases? = null
    private var repositoryInstance: BillingHelper? = null

    /**
     * Returns the cached BillingHelper, building it on the first call from getPurchases(). If
     * setup failed, the null Purchases is passed in as is and then kept with the cached helper.
     */
    fun getRepository(): BillingHelper {
        repositoryInstance?.let { return it }

        val repo = BillingHelper(getPurchases())
        repositoryInstance = repo
        return repo
    }

    fun getPurchases(): Purchases? {
        try {
            purchasesInstance?.let {
                return it
            }

            Purchases.logLevel = LogLevel.INFO
            // The API key is looked up through getMetaData, using the billing_revenuecat_api_key
            // string resource as the name.
            Purchases.configure(
                PurchasesConfiguration.Builder(
                    context =  app,
                    apiKey = getMetaData(app, app.getString(StringRes.billing_revenuecat_api_key))
                ).build()
            )
            // sharedInstance is read only after configure has run on the line above.
            val purchases = Purchases.sharedInstance
            purchases.collectDeviceIdentifiers()
            purchasesInstance = purchases
            return purchases
        }
        catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Each create method builds a new object on every call; only the BillingHelper underneath is
     * shared.
     */
    fun createPurchasesAdapter(): CheckPurchaseUseCase {
        return CheckPurchaseUseCaseImpl(getRepository())
    }

    fun createPurchaseHandler(): GetActiveEntitlementsUseCase {
        return GetActiveEntitlementsUseCaseImpl(getRepository())
    }

    fun createPaywallLoader(): GetPaywallPlaceholdersUseCase {
        return GetPaywallPlaceholdersUseCaseImpl(backend.tracker, getRepository())
    }

    fun createCustomerInfoProvider(): GetProductsUseCase {
        return GetProductsUseCaseImpl(getRepository())
    }

    fun createPaywallDataSource(): LoadPaywallConfigUseCase {
        return LoadPaywallConfigUseCaseImpl(backend.remoteConfig)
    }

    /**
     * Builds its own placeholders use case through createPaywallLoader, so it is a separate
     * instance from the ones callers get directly, over the same BillingHelper.
     */
    fun createPaywallTracker(): PreloadPaywallUseCase {
        return PreloadPaywallUseCaseImpl(
            app = app,
            billing = getRepository(),
            remoteConfig = backend.remoteConfig,
            getPaywallPlaceholdersUseCase = createPaywallLoader(),
        )
    }

    fun createPurchaseUpdater(): PurchaseUpdater {
        return PurchaseUpdaterImpl(repo = getRepository())
    }

    // The use cases under the names their callers use (Java reads them as getters).
    val productsUseCase get() = createCustomerInfoProvider()
    /**
     * Like productsUseCase, every read of these properties builds a new object; only billingHelper
     * returns the cached instance.
     */
    val placeholdersUseCase get() = createPaywallLoader()
    val purchaseProUseCase get() = createPurchaseUpdater()
    val paywallUseCase get() = createPurchaseUpdater()
    val activeEntitlementsUseCase get() = createPurchaseHandler()
    val preloadPaywallUseCase get() = createPaywallTracker()
    val billingHelper get() = getRepository()

    companion object {
        // Holder kept in a static field, created on the first getInstance call.
        private var instance: PurchasesHolder? = null

        fun getInstance(context: Context): PurchasesHolder {
            var holder = instance
            if (holder == null) {
                // Stores the application context, so the holder does not retain the Activity or
                // other context that was passed in.
                holder = PurchasesHolder(context.applicationContext)
                instance = holder
            }
            return holder
        }

        // Short alias for getInstance.
        fun get(context: Context) = getInstance(context)
    }
}
