/*
 * Turns a parsed Документ into database rows: one ShipmentDocEntity for the header and one
 * ShipmentItemEntity per goods line. Both carry idДокумента, which links the items to their
 * document.
 */
package com.garterex.marking.data

// Parses a quantity such as "1 000,5": drops spaces, treats ',' as the decimal point and truncates to Int; 0 if unparsable
private fun parseQuantity(quantityStr: String): Int {
    return try {
        // A value with two separators, such as "1,2,3", becomes "1.2.3", which toFloatOrNull
        // rejects, so the result is 0. A minus sign is stripped, so "-5" gives 5.
        val cleanQuantity = quantityStr.replace(" ", "").replace(",", ".").replace(Regex("[^\\d.]"), "")
        cleanQuantity.toFloatOrNull()?.toInt() ?: 0
    } catch (e: Exception) {
        0
    }
}

fun Документ.toShipmentDocEntity(): ShipmentDocEntity {
    // The match is exact, so any other text, including a different letter case, falls back to
    // "NEW", the same as "Новый".
    val statusMapped = when (this.статусДокумента) {
        "Новый" -> "NEW"
        "Закрыт" -> "CLOSED"
        "Недостача" -> "SHORTAGE"
        else -> "NEW"
    }
    return ShipmentDocEntity(
        id = this.idДокумента,
        type = this.типДокумента,
        number = this.номерДокумента,
        date = this.датаДокумента,
        pointName = this.наименованиеКонтрагента,
        status = statusMapped,
        summa = this.сумма
    )
}

fun Документ.toItemEntities(): List<ShipmentItemEntity> {
    return this.строкиТоваров.mapIndexed { index, item ->
        val totalUnits = parseQuantity(item.количествоШтук)
        val packages = parseQuantity(item.количество)

        ShipmentItemEntity(
            id = "${this.idДокумента}_${item.номерСтроки}",
            docId = this.idДокумента,
            skuId = item.idНоменклатуры,
            name = item.наименованиеНоменклатуры,
            code = item.кодНоменклатуры,
            gtin = item.gtin,
            measurements = item.единицаИзмерения,
            coefficient = item.коэффициент,
            qty = packages,
            qtyTotalUnits = totalUnits,
            isMarked = item.маркированнаяПродукция.equals("Да", ignoreCase = true),
            lineNumber = item.номерСтроки.toIntOrNull() ?: (index + 1)
        )
    }
}
