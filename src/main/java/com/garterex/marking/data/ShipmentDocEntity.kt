/*
 * Defines the Room table row for one shipment document header.
 */
package com.garterex.marking.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt defaults to the time of construction in epoch milliseconds, and archiveTimestamp stays
 * null unless a value is passed in.
 */
@Entity(tableName = "shipment_docs")
data class ShipmentDocEntity(
    @PrimaryKey val id: String,
    val type: String,
    val number: String,
    val date: String,
    val pointName: String,
    val status: String,
    val summa: String,
    val createdAt: Long = System.currentTimeMillis(),
    val archiveTimestamp: Long? = null
)
