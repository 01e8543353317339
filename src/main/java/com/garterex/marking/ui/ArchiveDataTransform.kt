/*
 * Turns a stream of shipment documents into archive groups, one per local calendar day, and
 * formats an archive timestamp as a label. Both use the same dd.MM.yyyy pattern with the default
 * locale and time zone, so group keys and labels match.
 */
package com.garterex.marking.ui

import com.garterex.marking.data.ShipmentDocWithItems
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Группировка заархивированных документов по дате
        fun Flow<List<ShipmentDocWithItems>>.groupByArchiveDate(): Flow<List<ArchivedDocumentGroup>> =
    this.map { docs ->
        val dateFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

        // Documents without an archive timestamp are dropped first, so the !! and the 0L fallbacks
        // never apply. For example, archives at 09:00 and 17:00 on one day and 08:00 the next day
        // give the next day's group first, then the earlier day with its 17:00 document first.
        docs
            .filter { it.doc.archiveTimestamp != null } // Только заархивированные
            .groupBy { doc ->
                dateFormatter.format(Date(doc.doc.archiveTimestamp!!))
            }
            .map { (date, docList) ->
                ArchivedDocumentGroup(
                    date = date,
                    timestamp = docList.maxOfOrNull { it.doc.archiveTimestamp ?: 0L } ?: 0L,
                    documents = docList.sortedByDescending { it.doc.archiveTimestamp }
                )
            }
            .sortedByDescending { it.timestamp } // Сначала новые
    }

// Вспомогательная функция: из timestamp → читаемый формат
        fun formatArchiveDate(timestamp: Long): String {
    val format = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
    return "Выгрузка от ${format.format(Date(timestamp))}"
}
