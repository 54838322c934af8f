/*
 * Drives a paywall screen by loading price placeholders and a rewarded ad at the same time and
 * publishing everything through one UiState flow. isLoading only clears once both the ad listener
 * and the placeholder coroutine have reported, because each side checks the other's nullable ready
 * flag. User taps record a PendingAction and call applyPendingAction. That method does nothing
 * until a PurchaseResult is stored by the purchase launcher callbacks or by onPurchaseSuccess.
 * One-shot UI flags are then cleared by the screen through the consume and dismiss methods.
 */
package com.belnovik.billing.paywall.presentation

import android.app.Activity
import android.app.Application
import android.content.res.Resources
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import ads.RewardedAdRegistry
import ads.RewardedAdWrapper
import analytics.Tracker
import base.BaseViewModel
import com.belnovik.billing.paywall.model.PaywallButtonMode
import com.belnovik.billing.paywall.model.PaywallConfig
import com.belnovik.billing.paywall.model.PaywallSetup
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.models.StoreProduct
import app.paywall.GetPaywallPlaceholdersUseCase
import app.paywall.GetPaywallPlaceholdersUseCaseParams
import app.paywall.GetProductsUseCase
import app.paywall.GetProductsUseCaseParams
import app.paywall.PaywallPlaceholders
import domain.PurchaseProParams
import app.paywall.PurchaseUpdater
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import purchase.PurchaseResult
import app.paywall.support.UiUtils
import usecase.LauncherCallbacks
import usecase.ResultLauncher

/**
 * purchasePro is used only during construction, to register the launcher whose callbacks feed
 * onPurchaseResult and onPurchaseError.
 */
class SimplePaywallViewModel(
    application: Application,
    private val setup: PaywallSetup,
    private val config: PaywallConfig,
    private val tracker: Tracker,
    private val getProducts: GetProductsUseCase,
    private val getPlaceholders: GetPaywallPlaceholdersUseCase,
    purchasePro: PurchaseUpdater
) : BaseViewModel(application, tracker) {

    /**
     * Flags the screen reacts to. offeringIdToPurchase, adToWatch, isRewardedPeriodEarned and the
     * restore flags are one-shot values that onPurchaseErrorDialogDismissed, onAdRequestConsumed
     * and onConsumed reset.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val isAdditionalLoading: Boolean = false,
        val buttonMode: PaywallButtonMode? = null, 
        val isGoProRequested: Boolean = false, 
        val offeringIdToPurchase: Pair<String, String?>? = null, 
        val isWatchAdRequested: Boolean = false, 
        val adToWatch: RewardedAdWrapper? = null, 
        val isStartRequested: Boolean = false, 
        val isPurchaseRestoreRequested: Boolean = false, 
        val isPurchaseRestored: Boolean = false, 
        val isPurchaseNotFound: Boolean = false, 
        val purchaseResult: PurchaseResult? = null,
        val purchaseErrorMessage: String? = null,
        val isRewardedPeriodEarned: Long? = null,
        val isClosed: Boolean = false
    )

    /**
     * PurchaseRequest turns into Purchasing after the offering id is published and waits there for
     * the next result. Every other action is cleared the first time applyPendingAction handles it.
     */
    sealed class PendingAction {
        class PurchaseRequest(val productId: String?) : PendingAction()
        object Purchasing : PendingAction()
        object RestoringPurchases : PendingAction()
        object WatchingAd : PendingAction()
        object StartingTrial : PendingAction()
    }

    private val eventsPrefix = setup.eventsPrefix
    private val source = setup.source

    /**
     * Raw config string, compared case-insensitively with PaywallButtonMode.str to pick the
     * button.
     */
    private val buttonMode: String? = config.buttonMode

    private val uiState = MutableStateFlow(UiState(isLoading = true, isAdditionalLoading = true))

    private var purchaseResult: PurchaseResult? = null
    private var pendingAction: PendingAction? = null

    private var adLoader: RewardedAdWrapper? = null
    private var pricing: PaywallPlaceholders = PaywallPlaceholders()
    /**
     * Null means that loader has not finished yet; isLoading is derived from whether the other
     * side is still null.
     */
    private var placeholdersReady: Boolean? = null
    private var adReady: Boolean? = null

    private var termsOfServiceLink = ""
    private var privacyPolicyLink = ""
    private var termsFormat = ""
    private var privacyFormat = ""

    private val adListener = object : RewardedAdWrapper.RewardedListenerAdapter() {
        override fun onLoadFinished(loaded: Boolean) {
            adReady = loaded
            // The result is RewardedAd only if the config names it and the ad loaded. Otherwise it
            // is Start if the config names Start, else GoPro. For example, a config of RewardedAd
            // with loaded=false gives Start, and since Start does not match the config, the result
            // is GoPro.
            var buttonMode = PaywallButtonMode.RewardedAd
            if (!buttonMode.str.equals(this@SimplePaywallViewModel.buttonMode, true) || !loaded) {
                buttonMode = PaywallButtonMode.Start
                if (!buttonMode.str.equals(this@SimplePaywallViewModel.buttonMode, true)) {
                    buttonMode = PaywallButtonMode.GoPro
                }
            }
            uiState.update { 
                it.copy(
                    isLoading = placeholdersReady == null,
                    buttonMode = buttonMode
                )
            }
            // Re-runs the queued action so that a stored result is evaluated against the new ad
            // state.
            applyPendingAction()
        }

        override fun onShowFinished(rewarded: Boolean) {
            if (rewarded) {
                trackEvent("reward_received")
                // Publishes the reward length from the loaded pricing and closes the screen in the
                // same update.
                uiState.update { it.copy(isRewardedPeriodEarned = pricing.rewardedPeriodMs, isClosed = true) }
            } else {
                trackEvent("reward_skipped")
                uiState.update { it.copy(isClosed = true) }
            }
        }
    }

    /**
     * Registered at construction so that purchases started later in onPurchasePro report back
     * here.
     */
    private val purchaseFlow: ResultLauncher<PurchaseResult, PurchaseProParams> = purchasePro.registerLauncher {
        LauncherCallbacks.onSuccess(it) { purchase -> onPurchaseResult(purchase) }
        LauncherCallbacks.onError(it) { error -> onPurchaseError(error) }
    }

    /**
     * Set by onPurchasePro and read only to choose which analytics event a successful purchase
     * logs.
     */
    private var selectedProduct: StoreProduct? = null

    init {
        trackEvent("opened")

        // The configured ad unit is only used in RewardedAd mode; an ad already registered for it is reused
        val configAdUnitId = if (PaywallButtonMode.RewardedAd.str.equals(buttonMode, true)) {
            config.rewardedAdUnitId
        } else null

        // A blank unit id, or any mode other than RewardedAd, goes through loadRewardedAd(null),
        // which picks Start or GoPro at once with no ad.
        if (!configAdUnitId.isNullOrEmpty()) {
            val existing = RewardedAdRegistry.get(configAdUnitId)
            if (existing != null) {
                attachAdLoader(existing)
            } else {
                loadRewardedAd(configAdUnitId)
            }
        } else {
            loadRewardedAd(null)
        }

        // Runs at the same time as the ad load; whichever finishes last clears isLoading.
        preparePlaceholders(config)
    }

    // Advances the pending user action once a purchase result is known
    private fun applyPendingAction() {
        // Both a result and an action are required; otherwise the action stays queued for the next
        // result callback or ad load callback.
        val result = purchaseResult ?: return
        val action = pendingAction ?: return

        when (action) {
            is PendingAction.PurchaseRequest -> {
                // A user who is already pro is treated as restored. Otherwise the offering and
                // product ids are published for the screen to start the purchase, and the action
                // moves to Purchasing.
                if (result.isPro) {
                    pendingAction = null
                    uiState.update { it.copy(isPurchaseRestored = true) }
                } else {
                    pendingAction = PendingAction.Purchasing
                    uiState.update { it.copy(offeringIdToPurchase = resolveOfferingId() to action.productId) }
                }
            }

            PendingAction.Purchasing -> {
                pendingAction = null
                if (result.isPro) {
                    val selected = selectedProduct
                    
                    // Picks the event in this order: INAPP gives iap_purchase, a product with a
                    // free trial period gives started_trial, and anything else, including no
                    // selected product, gives started_subscription.
                    if (selected?.type == ProductType.INAPP) {
                        trackEvent("iap_purchase")
                    } else if (selected?.let { UiUtils.getFreeTrialPeriod(it) } != null) {
                        trackEvent("started_trial")
                    } else {
                        trackEvent("started_subscription")
                    }
                    uiState.update { it.copy(isClosed = true) }
                } else {
                    // A failed or non-pro purchase only clears the request flag and leaves the
                    // paywall open.
                    uiState.update { it.copy(isGoProRequested = false) }
                }
            }

            PendingAction.RestoringPurchases -> {
                pendingAction = null
                if (result.isPro) {
                    uiState.update { it.copy(isPurchaseRestored = true) }
                } else {
                    uiState.update { it.copy(isPurchaseNotFound = true) }
                }
            }

            PendingAction.WatchingAd -> {
                pendingAction = null
                val loader = adLoader
                // The ad is handed to the screen only if it has finished loading; otherwise the
                // paywall just closes.
                if (loader != null && loader.isLoaded) {
                    uiState.update { it.copy(adToWatch = loader) }
                } else {
                    uiState.update { it.copy(isClosed = true) }
                }
            }

            PendingAction.StartingTrial -> {
                pendingAction = null
                uiState.update { it.copy(isClosed = true) }
            }
        }
    }

    /**
     * A non-empty config offering wins. An empty or null one falls back to setup.offeringId; for
     * example, revenueCatOffering = "" resolves to setup.offeringId.
     */
    private fun resolveOfferingId(): String {
        val offeringId = config.revenueCatOffering
        if (offeringId != null) {
            val resolved: String? = offeringId.ifEmpty { setup.offeringId }
            if (resolved != null) {
                return resolved
            }
        }
        return setup.offeringId
    }

    /**
     * Returns whether an ad is ready right now. Asking again for the same unit id keeps the
     * current loader, while a different id replaces it. A new loader reports later through
     * adListener.onLoadFinished.
     */
    private fun loadRewardedAd(adUnitId: String?): Boolean {
        val loader = adLoader
        if (loader != null) {
            if (TextUtils.equals(loader.adUnitId, adUnitId)) {
                return loader.isLoaded
            }
            // The listener is detached before destroy so the old loader can no longer change this
            // screen's state.
            loader.setListener(null)
            loader.destroy()
        }

        // Without a unit id there is no ad, so adReady is set to false at once and the button
        // falls back to Start or GoPro.
        if (adUnitId == null || adUnitId.isEmpty()) {
            adLoader = null
            adReady = false
            var newButtonMode = PaywallButtonMode.Start
            if (!newButtonMode.str.equals(buttonMode, true)) {
                newButtonMode = PaywallButtonMode.GoPro
            }
            uiState.update { 
                it.copy(
                    isLoading = placeholdersReady == null,
                    buttonMode = newButtonMode
                )
            }
            return false
        }

        val newLoader = RewardedAdWrapper(getAppContext(), adUnitId, adListener)
        adLoader = newLoader
        return newLoader.isLoaded
    }

    /**
     * Adopts an ad already held by RewardedAdRegistry, destroying any different loader held
     * before.
     */
    private fun attachAdLoader(adLoader: RewardedAdWrapper): Boolean {
        val current = this.adLoader
        if (current != null) {
            if (current == adLoader) {
                return current.isLoaded
            }
            current.setListener(null)
            current.destroy()
        }

        this.adLoader = adLoader
        adLoader.setListener(adListener)
        // A registry ad that has already finished loading will not call back again, so its result
        // is passed to the listener by hand.
        if (!adLoader.isLoading) {
            adListener.onLoadFinished(adLoader.isLoaded)
        }
        return this.adLoader?.isLoaded ?: false
    }

    /**
     * Logs up to four events. For example, with prefix "onboarding" and source "settings", event
     * "opened" gives paywall_opened, onboarding_opened, paywall_opened_settings and
     * onboarding_opened_settings. A prefix of "paywall" gives only the first and third.
     */
    private fun trackEvent(event: String) {
        tracker.logEvent("paywall_$event")
        if ("paywall" != eventsPrefix) {
            tracker.logEvent("${eventsPrefix}_$event")
        }
        tracker.logEvent("paywall_${event}_$source")
        if ("paywall" != eventsPrefix) {
            tracker.logEvent("${eventsPrefix}_${event}_${source}")
        }
    }

    private fun preparePlaceholders(config: PaywallConfig) {
        viewModelScope.launch {
            try {
                // Uses the same resolved offering id as the purchase, so prices match what will be
                // bought.
                val placeholders = getPlaceholders(
                    GetPaywallPlaceholdersUseCaseParams(
                        setup.copy(offeringId = resolveOfferingId()),
                        config.rewardedPeriodLength
                    )
                )
                pricing = placeholders
                placeholdersReady = true
                uiState.update { it.copy(isLoading = adReady == null) }
            } catch (e: Exception) {
                tracker.logException(e)
                // Without pricing the paywall cannot show its texts, so any failure closes it
                // after logging.
                uiState.update { it.copy(isClosed = true) }
            }
        }
    }

    private fun onPurchaseError(error: Exception) {
        // An error is stored as a non-pro result so that a pending Purchasing or
        // RestoringPurchases action still resolves. The message goes to the error dialog.
        purchaseResult = PurchaseResult(false)
        uiState.update { it.copy(purchaseResult = purchaseResult, purchaseErrorMessage = error.message) }
        applyPendingAction()
    }

    private fun onPurchaseResult(result: PurchaseResult) {
        purchaseResult = result
        uiState.update { it.copy(purchaseResult = purchaseResult) }
        applyPendingAction()
    }

    /**
     * UiUtils substitutes the pricing and setup values first. The link tokens become empty text
     * until onTermsLinksReady has run.
     */
    fun applyPlaceholders(text: String): String {
        return UiUtils.replacePlaceholders(text, pricing, setup.placeholders)
            .replace("%terms_of_service%", termsOfServiceLink)
            .replace("%privacy_policy%", privacyPolicyLink)
    }

    fun getUiState(): StateFlow<UiState> = uiState

    /**
     * Returns the same flow as getUiState.
     */
    fun observeUiState(): StateFlow<UiState> = uiState

    fun clearUiState() {
        uiState.update { it.copy(isAdditionalLoading = false) }
    }

    fun onCloseClicked() {
        trackEvent("close_clicked")
        uiState.update { it.copy(isClosed = true) }
    }

    fun onTrialClicked(productId: String?) {
        trackEvent("trial_clicked")
        uiState.update { it.copy(isGoProRequested = true, isWatchAdRequested = false, isStartRequested = false, isPurchaseRestoreRequested = false) }
        pendingAction = PendingAction.PurchaseRequest(productId)
        applyPendingAction()
    }

    fun onPurchaseSuccess(result: PurchaseResult) {
        // Any stored result, pro or not, including one stored by onPurchaseError, makes this call
        // a no-op.
        if (purchaseResult != null) return // if it is already processed
        purchaseResult = result
        uiState.update { it.copy(purchaseResult = result) }
        applyPendingAction()
    }

    /**
     * The product lookup runs in a coroutine. If no product matches, nothing is launched and the
     * pending action stays Purchasing. Failures are only logged.
     */
    fun onPurchasePro(activity: Activity, offeringId: String, productId: String?) {
        trackEvent("opened_go_pro_purchase_dialog")
        viewModelScope.launch {
            try {
                val products = getProducts(GetProductsUseCaseParams(offeringId))
                // A null or empty productId takes the first product of the offering; otherwise the
                // id must match exactly.
                val product = if (productId.isNullOrEmpty()) products.firstOrNull() else products.find { it.id == productId }
                if (product != null) {
                    purchaseFlow.execute(PurchaseProParams(activity, offeringId, product.id))
                }
                selectedProduct = product
            } catch (e: Exception) {
                tracker.logException(e)
            }
        }
    }

    fun onPurchaseErrorDialogDismissed() {
        uiState.update { it.copy(offeringIdToPurchase = null, purchaseErrorMessage = null) }
    }

    fun onConsumed() {
        // Clears the one-shot flags. isClosed ends up true only when the stored result is pro.
        uiState.update { it.copy(isPurchaseRestored = false, isPurchaseNotFound = false, isRewardedPeriodEarned = null, isClosed = purchaseResult?.isPro ?: false) }
    }

    /**
     * Drops the queued action and hides a non-pro result from the state. The stored purchaseResult
     * field itself is left unchanged.
     */
    fun onReset() {
        pendingAction = null
        val newResult = if (purchaseResult?.isPro == true) purchaseResult else null
        uiState.update { 
            it.copy(
                isPurchaseRestoreRequested = false, 
                purchaseResult = newResult
            )
        }
    }

    /**
     * Wraps each localized link title in an anchor tag whose %s receives the setup URL. A format
     * failure is logged and leaves the previous link text in place.
     */
    fun onTermsLinksReady(res: Resources) {
        termsFormat = "<a href='%s'>" + res.getString(billing.R.string.paywall_link_terms_of_service) + "</a>"
        privacyFormat = "<a href='%s'>" + res.getString(billing.R.string.paywall_link_privacy_policy) + "</a>"
        try {
            termsOfServiceLink = String.format(termsFormat, setup.termsOfServiceLink)
            privacyPolicyLink = String.format(privacyFormat, setup.privacyPolicyLink)
        } catch (e: Exception) {
            tracker.logException(e)
        }
    }

    fun onRestorePurchase() {
        trackEvent("restore_purchase")
        // Each entry point clears the other request flags so that only one request is active in
        // the state.
        uiState.update { it.copy(isGoProRequested = false, isWatchAdRequested = false, isStartRequested = false, isPurchaseRestoreRequested = true) }
        pendingAction = PendingAction.RestoringPurchases
        applyPendingAction()
    }

    fun onStartClicked() {
        trackEvent("start_clicked")
        uiState.update { it.copy(isGoProRequested = false, isWatchAdRequested = false, isStartRequested = true, isPurchaseRestoreRequested = false) }
        pendingAction = PendingAction.StartingTrial
        applyPendingAction()
    }

    fun onWatchAd() {
        trackEvent("watch_ad_clicked")
        uiState.update { it.copy(isGoProRequested = false, isWatchAdRequested = true, isStartRequested = false, isPurchaseRestoreRequested = false) }
        pendingAction = PendingAction.WatchingAd
        applyPendingAction()
    }

    fun onAdRequestConsumed() {
        uiState.update { it.copy(adToWatch = null) }
    }

    /**
     * Releases the ad from the shared registry under its unit id before destroying it, so later
     * screens do not reuse a destroyed ad.
     */
    override fun onCleared() {
        super.onCleared()
        adLoader?.adUnitId?.let { RewardedAdRegistry.remove(it) }
        adLoader?.destroy()
    }
}

/** The screen view model under the names the paywall fragments and collectors use. */
typealias PagerPaywallViewModel = SimplePaywallViewModel
typealias PaywallState = SimplePaywallViewModel.UiState
