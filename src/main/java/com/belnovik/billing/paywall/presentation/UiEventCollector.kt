/*
 * Suspends while handing every raw UI state, without skipping repeats, to UiEventNotNullCollector
 * bound to host.
 */
package com.belnovik.billing.paywall.presentation

internal class UiEventCollector(
    private val fragment: NativePaywallFragment,
    private val host: NativePaywallFragment,
) {
    suspend fun collect() {
        fragment.viewModel.observeUiState()
            .collect(UiEventNotNullCollector(host))
    }
}
