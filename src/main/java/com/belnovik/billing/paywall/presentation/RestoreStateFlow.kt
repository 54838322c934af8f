/*
 * Adapts a PaywallState flow into a Boolean restore flow by wrapping each downstream collector in
 * RestoreStateMapper, so the mapping runs separately for every collection.
 */
package com.belnovik.billing.paywall.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RestoreStateFlow(
    private val source: Flow<PaywallState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RestoreStateMapper(collector))
    }
}
