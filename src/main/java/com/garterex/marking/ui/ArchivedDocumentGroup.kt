/*
 * Holds one day's archived documents; timestamp is the group's latest archive time and orders
 * groups newest first.
 */
package com.garterex.marking.ui

import com.garterex.marking.data.ShipmentDocWithItems

data class ArchivedDocumentGroup(
    val date: String,                    // "dd.MM.yyyy"
    val timestamp: Long,                 // Самый последний архив (для сортировки)
    val documents: List<ShipmentDocWithItems> // Все документы, заархивированные в этот день
)
