/*
 * Suspends while collecting the view model's UI state reduced to isLoading, skips repeated values,
 * and hands each change to ProgressBarVisibilityCollector bound to host.
 */
package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.distinctUntilChanged

internal class ProgressUiStateCollector(
    private val fragment: NativePaywallFragment,
    private val host: NativePaywallFragment,
) {
    suspend fun collect() {
        ProgressStateFlow(fragment.viewModel.observeUiState())
            .distinctUntilChanged()
            .collect(ProgressBarVisibilityCollector(host))
    }
}
