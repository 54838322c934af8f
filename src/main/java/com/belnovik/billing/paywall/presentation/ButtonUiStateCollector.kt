/*
 * Suspends while collecting the view model's UI state reduced to the buttons' busy flag, skips
 * repeated values, and applies each change to the buttons of host.
 */
package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.distinctUntilChanged

internal class ButtonUiStateCollector(
    private val fragment: NativePaywallFragment,
    private val host: NativePaywallFragment,
) {
    suspend fun collect() {
        ButtonStateFlow(fragment.viewModel.observeUiState())
            .distinctUntilChanged()
            .collect(ButtonProgressCollector(host))
    }
}
