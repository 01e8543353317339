/*
 * Maps each emitted document list to whether it contains the document with the given id, and
 * forwards that boolean downstream.
 */
package com.garterex.marking.data

import kotlinx.coroutines.flow.FlowCollector

internal class ArchivedCheckCollector(
    private val collector: FlowCollector<Boolean>,
    private val docId: String
) : FlowCollector<List<ShipmentDocWithItems>> {
    
    override suspend fun emit(value: List<ShipmentDocWithItems>) {
        val isArchived = value.any { it.doc.id == docId }
        collector.emit(isArchived)
    }
}
