/*
 * Gathers the Элемент_Номенклатуры children written directly under Номенклатура into
 * ЭлементНоменклатуры objects; an element without any yields an empty list, and unknown children are
 * ignored.
 */
package com.garterex.marking.data

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Nomenclature wrapper
 * Контейнер для элементов номенклатуры
 */
@Root(name = "Номенклатура", strict = false)
data class NomenclatureWrapper(
    @field:ElementList(entry = "Элемент_Номенклатуры", inline = true, required = false)
    var items: MutableList<ЭлементНоменклатуры> = mutableListOf()
) {
    override fun toString(): String = "НоменклатураWrapper(items=$items)"
}
