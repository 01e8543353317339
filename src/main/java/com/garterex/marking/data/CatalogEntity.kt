/*
 * Room row of the catalog table keyed by id, holding product names, codes, unit and pack GTINs,
 * pack ratio and a marked flag.
 */
package com.garterex.marking.data

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "catalog")
data class CatalogEntity(
    @PrimaryKey val id: String,
    val name: String,
    val code: String,
    val barcode: String,
    val gtinUnit: String,
    val gtinPack: String,
    val ratioPack: Int,
    val isMarked: Boolean
)
