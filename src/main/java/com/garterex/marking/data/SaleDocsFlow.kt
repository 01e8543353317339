/*
 * Flow whose collection runs the upstream through SaleDocsCollector, so each collector gets only
 * non-archived documents, filtered on every emission.
 */
package com.garterex.marking.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SaleDocsFlow(private val upstream: Flow<List<ShipmentDocWithItems>>) : Flow<List<ShipmentDocWithItems>> {
    override suspend fun collect(collector: FlowCollector<List<ShipmentDocWithItems>>) {
        upstream.collect(SaleDocsCollector(collector))
    }
}
