/*
 * Defines the Room table row for one shipment document header.
 */
package com.garterex.marking.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt defaults to the time of construction in epoch milliseconds, and archiveTimestamp stays
 * null unless a value is passed in.
 */
@Entity(tableName = "shipment_docs")
data class ShipmentDocEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "docType") val type: String,
    val number: String,
    @ColumnInfo(name = "docDate") val date: String,
    val pointName: String,
    val status: String,
    val summa: String,
    val createdAt: Long = System.currentTimeMillis(),
    val archiveTimestamp: Long? = null
) {
    /** CLOSED or SHORTAGE, as StatusFilterCollector keeps them. */
    val closed: Boolean get() = status == "CLOSED" || status == "SHORTAGE"

    /** ARCHIVED: uploaded documents, which the type flows drop. */
    val archived: Boolean get() = status == "ARCHIVED"

    /** The date as text that sorts in date order: dd.MM.yyyy[ time] becomes yyyy-MM-dd[ time]. */
    val dateIso: String get() = DOTTED_DATE.replace(date.trim(), "$3-$2-$1$4")
}

private val DOTTED_DATE = Regex("^(\\d{2})\\.(\\d{2})\\.(\\d{4})(.*)$")
