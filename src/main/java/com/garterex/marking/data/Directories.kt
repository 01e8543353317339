/*
 * Maps the Справочники element; its optional Номенклатура child becomes a NomenclatureWrapper, and
 * the field stays null when that child is missing.
 */
package com.garterex.marking.data

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Directories element
 * Содержит справочники
 */
@Root(name = "Справочники", strict = false)
data class Справочники(
    @field:Element(name = "Номенклатура", required = false)
    var номенклатураWrapper: NomenclatureWrapper? = null
) {
    override fun toString(): String = "Справочники(номенклатураWrapper=$номенклатураWrapper)"
}
