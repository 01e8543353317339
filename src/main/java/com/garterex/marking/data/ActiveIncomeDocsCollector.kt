/*
 * Forwards every upstream list after filtering, keeping order and still emitting an empty list
 * when all documents drop.
 */
package com.garterex.marking.data

/**
 * Передаёт дальше только документы, не имеющие статуса CLOSED, SHORTAGE или ARCHIVED.
 */
class ActiveIncomeDocsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<ShipmentDocWithItems>>
) : kotlinx.coroutines.flow.FlowCollector<List<ShipmentDocWithItems>> {
    override suspend fun emit(value: List<ShipmentDocWithItems>) {
        // Matching is exact and case-sensitive; statuses [NEW, CLOSED, closed] yield [NEW,
        // closed].
        val filtered = value.filter { it.doc.status != "CLOSED" && it.doc.status != "SHORTAGE" && it.doc.status != "ARCHIVED" }
        downstream.emit(filtered)
    }
}
