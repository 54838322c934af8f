/*
 * Switches between loading and content: true makes the content container INVISIBLE, which keeps
 * its layout space, and false makes it visible again, while each flag also goes to
 * UiUtils.setFadeVisibleDelayed for the progress bar.
 */
package com.belnovik.billing.paywall.presentation

import android.view.View
import app.paywall.support.UiUtils
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressBarVisibilityCollector(
    private val fragment: NativePaywallFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The content is hidden while the progress bar is shown
        fragment.binding.contentContainer.visibility = if (value) View.INVISIBLE else View.VISIBLE
        UiUtils.setFadeVisibleDelayed(fragment.binding.progressBar, value)
    }
}
