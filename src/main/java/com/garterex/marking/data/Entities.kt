package com.garterex.marking.data

import com.garterex.marking.parser.Gs1Parser

// Конвертер ЭлементНоменклатуры -> CatalogEntity с нормализацией GTIN
fun ЭлементНоменклатуры.toEntity() = CatalogEntity(
    id,
    name,
    code,
    barcode,
    Gs1Parser.normalizeGtin(gtinUnit) ?: "",
    Gs1Parser.normalizeGtin(gtinPack) ?: "",
    ratioPack.toIntOrNull() ?: 0,
    isMarked.equals("Да", ignoreCase = true)
)
