package com.belnovik.billing.paywall.presentation

import androidx.fragment.app.Fragment
import kotlinx.coroutines.flow.FlowCollector

/**
 * Acts on the one-shot fields of the native paywall's state.
 */
internal class UiEventNotNullCollector(
    private val fragment: NativePaywallFragment,
) : FlowCollector<PaywallState> {
    override suspend fun emit(value: PaywallState) = fragment.handlePaywallEvents(
        value, fragment.viewModel, fragment.sharedViewModel, fragment::showErrorDialog, fragment::showInfoDialog
    )
}

/**
 * Starts a requested purchase, shows an ad to watch, reports a purchase error or a restore that found
 * nothing, and on close (or a restored pro) hands the purchase or the earned rewarded period to the
 * activity's view model, which then finishes the paywall.
 */
internal fun Fragment.handlePaywallEvents(
    state: PaywallState,
    viewModel: SimplePaywallViewModel,
    parent: PaywallViewModel,
    showError: () -> Unit,
    showNotFound: () -> Unit,
) {
    state.offeringIdToPurchase?.let { (offeringId, productId) ->
        // Cleared first, so the purchase is not started again when collection restarts.
        viewModel.onPurchaseErrorDialogDismissed()
        viewModel.onPurchasePro(requireActivity(), offeringId, productId)
    }
    state.adToWatch?.let {
        viewModel.onAdRequestConsumed()
        it.show(requireActivity())
    }
    if (state.purchaseErrorMessage != null) showError()
    if (state.isPurchaseNotFound) {
        viewModel.onConsumed()
        showNotFound()
    }
    if (state.isClosed || state.isPurchaseRestored) {
        state.purchaseResult?.takeIf { it.isPro }?.let { parent.setPurchaseResult(it) }
        state.isRewardedPeriodEarned?.let { parent.setRewardedPeriodEarned(it) }
        parent.close()
    }
}
