/*
 * Pairs one shipment document with every item row whose docId equals the document's id.
 */
package com.garterex.marking.data

import androidx.room.Embedded
import androidx.room.Relation

data class ShipmentDocWithItems(
    @Embedded val doc: ShipmentDocEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "docId"
    )
    val items: List<ShipmentItemEntity>
)
