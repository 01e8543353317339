/*
 * Forwards each emitted list of shipment documents to the wrapped collector after dropping those
 * whose status is "ARCHIVED".
 */
package com.garterex.marking.data

import kotlinx.coroutines.flow.FlowCollector

class SaleDocsCollector(private val collector: FlowCollector<List<ShipmentDocWithItems>>) : FlowCollector<List<ShipmentDocWithItems>> {
    override suspend fun emit(value: List<ShipmentDocWithItems>) {
        val list = value.filter {
            it.doc.status != "ARCHIVED"
        }
        collector.emit(list)
    }
}
