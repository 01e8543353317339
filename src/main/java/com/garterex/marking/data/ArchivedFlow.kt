/*
 * Cold flow that, on each collection, collects the upstream document lists and emits true whenever
 * the given id is among them.
 */
package com.garterex.marking.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ArchivedFlow(
    private val upstream: Flow<List<ShipmentDocWithItems>>,
    private val docId: String
) : Flow<Boolean> {
    
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ArchivedCheckCollector(collector, docId))
    }
}
