/*
 * Maps one XML document element and its inline item rows onto a mutable object through Simple XML
 * annotations, so parsing fills fields by attribute name and every value stays a raw string.
 */
package com.garterex.marking.data

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * With strict=false, unknown attributes and child elements are skipped instead of failing the
 * parse. Every parameter has a default, so Kotlin also emits a no-argument constructor, and absent
 * attributes stay empty strings.
 */
@Root(name = "Документ", strict = false)
data class Документ(
    @field:Attribute(name = "ID_Документа", required = false) var idДокумента: String = "",
    @field:Attribute(name = "Тип_Документа", required = false) var типДокумента: String = "",
    @field:Attribute(name = "Статус_Документа", required = false) var статусДокумента: String = "",
    @field:Attribute(name = "Дата_Документа", required = false) var датаДокумента: String = "",
    @field:Attribute(name = "Номер_Документа", required = false) var номерДокумента: String = "",
    @field:Attribute(name = "Наименование_Контрагента", required = false) var наименованиеКонтрагента: String = "",
    @field:Attribute(name = "Сумма", required = false) var сумма: String = "",
    @field:ElementList(entry = "Строка_ТЧ_Товаров", inline = true, required = false) var строкиТоваров: MutableList<СтрокаТоваров> = mutableListOf()
) {
    /**
     * Replaces the generated data-class text so the output carries the XML element's name as its
     * label; item rows print through their own toString.
     */
    override fun toString(): String =
        "Документ(idДокумента=${idДокумента}, типДокумента=${типДокумента}, " +
            "статусДокумента=${статусДокумента}, датаДокумента=${датаДокумента}, " +
            "номерДокумента=${номерДокумента}, наименованиеКонтрагента=${наименованиеКонтрагента}, " +
            "сумма=${сумма}, строкиТоваров=${строкиТоваров})"
}
