/*
 * Forwards only isLoading from each PaywallState downstream and drops every other field of the
 * state.
 */
package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.FlowCollector

internal class ProgressStateMapper(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<PaywallState> {
    override suspend fun emit(value: PaywallState) {
        downstream.emit(value.isLoading)
    }
}
