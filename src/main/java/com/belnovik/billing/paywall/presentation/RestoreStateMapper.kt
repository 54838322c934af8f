/*
 * Reduces each PaywallState to isPurchaseRestoreRequested, so restore progress ignores the go-pro,
 * ad, start and loading flags.
 */
package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.FlowCollector

internal class RestoreStateMapper(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<PaywallState> {
    override suspend fun emit(value: PaywallState) {
        downstream.emit(value.isPurchaseRestoreRequested)
    }
}
