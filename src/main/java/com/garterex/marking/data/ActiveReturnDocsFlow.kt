/*
 * Cold wrapper: each collect starts a fresh upstream collection through a new filtering collector,
 * so collectors share no state.
 */
package com.garterex.marking.data

/**
 * Отбрасывает документы со статусами CLOSED, SHORTAGE и ARCHIVED.
 */
class ActiveReturnDocsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<ShipmentDocWithItems>>
) : kotlinx.coroutines.flow.Flow<List<ShipmentDocWithItems>> {
    /**
     * Upstream cancellation and exceptions reach the caller unchanged, since nothing here catches
     * them.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<ShipmentDocWithItems>>) {
        upstream.collect(ActiveReturnDocsCollector(collector))
    }
}
