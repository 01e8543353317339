/*
 * Concatenates income, returns and sales document lists, in that order, into one list without
 * deduplication.
 */
package com.garterex.marking.data

internal class AllDocsCombiner {
    
    suspend fun combine(
        income: List<ShipmentDocWithItems>,
        returns: List<ShipmentDocWithItems>,
        sales: List<ShipmentDocWithItems>
    ): List<ShipmentDocWithItems> {
        return income + returns + sales
    }
}
