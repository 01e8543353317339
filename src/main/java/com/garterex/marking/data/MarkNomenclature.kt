/*
 * Collects the Марка elements that sit directly inside Марки_Номенклатуры into MarkCode objects,
 * keeping an empty list when none occur and ignoring other children.
 */
package com.garterex.marking.data

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Marks nomenclature
 * Содержит список кодов маркировки
 */
@Root(name = "Марки_Номенклатуры", strict = false)
data class МаркиНоменклатуры(
    @field:ElementList(entry = "Марка", inline = true, required = false)
    var марки: MutableList<MarkCode> = mutableListOf()
) {
    override fun toString(): String = "МаркиНоменклатуры(марки=$марки)"
}
