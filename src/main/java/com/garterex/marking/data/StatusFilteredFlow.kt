/*
 * Cold flow that routes each collection of the upstream document lists through the status filter,
 * with one emission per upstream emission.
 */
package com.garterex.marking.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StatusFilteredFlow(
    private val upstream: Flow<List<ShipmentDocWithItems>>
) : Flow<List<ShipmentDocWithItems>> {
    
    override suspend fun collect(collector: FlowCollector<List<ShipmentDocWithItems>>) {
        upstream.collect(StatusFilterCollector(collector))
    }
}
