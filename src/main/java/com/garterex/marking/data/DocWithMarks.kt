/*
 * Room relation result pairing one shipment document with the items whose docId equals its id.
 */
package com.garterex.marking.data

import androidx.room.Embedded
import androidx.room.Relation

data class DocWithMarks(
    @Embedded val doc: ShipmentDocEntity,
    @Relation(
        entity = ShipmentItemEntity::class,
        parentColumn = "id",
        entityColumn = "docId"
    )
    val items: List<ItemWithMarks>
)
