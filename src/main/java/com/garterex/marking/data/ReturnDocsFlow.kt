/*
 * Flow whose collection runs the upstream through ReturnDocsCollector, so each collector receives
 * only non-archived documents, filtered on every emission.
 */
package com.garterex.marking.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReturnDocsFlow(private val upstream: Flow<List<ShipmentDocWithItems>>) : Flow<List<ShipmentDocWithItems>> {
    override suspend fun collect(collector: FlowCollector<List<ShipmentDocWithItems>>) {
        upstream.collect(ReturnDocsCollector(collector))
    }
}
