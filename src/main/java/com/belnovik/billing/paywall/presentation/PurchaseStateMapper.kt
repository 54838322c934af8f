/*
 * Maps each PaywallState to isGoProRequested alone, so watch-ad and start requests never change
 * the purchasing protector.
 */
package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.FlowCollector

internal class PurchaseStateMapper(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<PaywallState> {
    override suspend fun emit(value: PaywallState) {
        downstream.emit(value.isGoProRequested)
    }
}
