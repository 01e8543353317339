/*
 * Forwards each document list downstream after dropping entries whose status is neither CLOSED nor
 * SHORTAGE. Order is kept, and an empty result is still emitted.
 */
package com.garterex.marking.data

import kotlinx.coroutines.flow.FlowCollector

internal class StatusFilterCollector(
    private val collector: FlowCollector<List<ShipmentDocWithItems>>
) : FlowCollector<List<ShipmentDocWithItems>> {
    
    override suspend fun emit(value: List<ShipmentDocWithItems>) {
        // Keeps only closed and shortage documents
        val filtered = value.filter { item ->
            item.doc.status == "CLOSED" || item.doc.status == "SHORTAGE"
        }
        collector.emit(filtered)
    }
}
