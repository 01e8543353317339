/*
 * Room loads an item plus all marks with matching item_id; none gives an empty list.
 */
package com.garterex.marking.data

import androidx.room.Embedded
import androidx.room.Relation

data class ItemWithMarks(
    @Embedded val item: ShipmentItemEntity,
    @Relation(
        parentColumn = "item_id",
        entityColumn = "item_id"
    )
    val marks: List<MarkEntity>
)
