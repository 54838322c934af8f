/*
 * Reflects a busy flag on the paywall buttons: each value goes to UiUtils.setFadeVisible for the
 * button progress view, and the go-pro, ad and start buttons are disabled while it is true and
 * re-enabled when it is false.
 */
package com.belnovik.billing.paywall.presentation

import app.paywall.support.UiUtils
import kotlinx.coroutines.flow.FlowCollector

internal class ButtonProgressCollector(
    private val fragment: NativePaywallFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        UiUtils.setFadeVisible(fragment.binding.buttonProgress, value)
        fragment.binding.goProButton.isEnabled = !value
        fragment.binding.adButton.isEnabled = !value
        fragment.binding.startButton.isEnabled = !value
    }
}
