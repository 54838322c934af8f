/*
 * Suspends while collecting the view model's UI state reduced to isGoProRequested, skips repeated
 * values, and hands each change to PurchaseProtectorCollector bound to host.
 */
package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.distinctUntilChanged

internal class PurchaseUiStateCollector(
    private val fragment: NativePaywallFragment,
    private val host: NativePaywallFragment,
) {
    suspend fun collect() {
        PurchaseStateFlow(fragment.viewModel.observeUiState())
            .distinctUntilChanged()
            .collect(PurchaseProtectorCollector(host))
    }
}
