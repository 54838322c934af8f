package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.FlowCollector

internal class ButtonStateMapper(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<PaywallState> {
    /**
     * Restore is left out. Example: watchAdRequested alone gives true, all three false gives
     * false.
     */
    override suspend fun emit(value: PaywallState) {
        // Busy while any of the requested actions is in progress
        downstream.emit(value.isGoProRequested || value.isWatchAdRequested || value.isStartRequested)
    }
}
