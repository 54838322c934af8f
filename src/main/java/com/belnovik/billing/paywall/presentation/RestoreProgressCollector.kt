/*
 * Ties restore progress to the restore button: each flag goes to UiUtils.setFadeVisible for the
 * restore progress view, and true disables the restore button while false re-enables it.
 */
package com.belnovik.billing.paywall.presentation

import app.paywall.support.UiUtils
import kotlinx.coroutines.flow.FlowCollector

internal class RestoreProgressCollector(
    private val fragment: NativePaywallFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        UiUtils.setFadeVisible(fragment.binding.restorePurchaseProgress, value)
        fragment.binding.restoreButton.isEnabled = !value
    }
}
