/*
 * Adapts a PaywallState flow into a Boolean purchase flow by wrapping each downstream collector in
 * PurchaseStateMapper, so the mapping runs separately for every collection.
 */
package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PurchaseStateFlow(
    private val source: Flow<PaywallState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PurchaseStateMapper(collector))
    }
}
