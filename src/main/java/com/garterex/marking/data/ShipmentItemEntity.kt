/*
 * Stores one line of a shipment document and ties it to its parent document through docId.
 */
package com.garterex.marking.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Deleting a document row also deletes its items, and the docId index supports both the foreign
 * key and loading the items of one document.
 */
@Entity(
    tableName = "shipment_items",
    foreignKeys = [androidx.room.ForeignKey(
        entity = ShipmentDocEntity::class,
        parentColumns = ["id"],
        childColumns = ["docId"],
        onDelete = androidx.room.ForeignKey.CASCADE
    )],
    indices = [androidx.room.Index(value = ["docId"])]
)
data class ShipmentItemEntity(
@PrimaryKey val id: String,
val docId: String,
val skuId: String,
val code: String,
val name: String,
val gtin: String,
val measurements: String,
val coefficient: String,
val qty: Int,
val qtyTotalUnits: Int,
val isMarked: Boolean,
val lineNumber: Int
)
