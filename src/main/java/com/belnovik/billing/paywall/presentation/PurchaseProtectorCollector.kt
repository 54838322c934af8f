/*
 * Passes each flag to UiUtils.setFadeVisible for the purchasing protector view, which the purchase
 * pipeline drives from the go-pro request state.
 */
package com.belnovik.billing.paywall.presentation

import app.paywall.support.UiUtils
import kotlinx.coroutines.flow.FlowCollector

internal class PurchaseProtectorCollector(
    private val fragment: NativePaywallFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        UiUtils.setFadeVisible(fragment.binding.purchasingProtector, value)
    }
}
