/*
 * Simple XML reads the root of the exchange file into this class. strict=false ignores unknown
 * elements, and every section is optional, so the computed properties return empty lists or false
 * instead of null.
 */
package com.garterex.marking.data

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Данные", strict = false)
data class Данные(
    @field:Element(name = "Параметры", required = false)
    var параметры: Параметры? = null,

    @field:Element(name = "Справочники", required = false)
    var справочники: Справочники? = null,

    @field:Element(name = "Документы", required = false)
    var документыWrapper: ДокументыWrapper? = null
) {
    val документы: List<Документ> get() = документыWrapper?.документы ?: emptyList()
    val номенклатура: List<ЭлементНоменклатуры> get() = справочники?.номенклатураWrapper?.items ?: emptyList()
    
    /**
     * The flag is true only when the очищать text, trimmed, equals "да" in any letter case. A
     * missing section gives false.
     */
    val очищатьСодержимоеПриложенияПередЗагрузкой: Boolean
        get() = (параметры?.очищать?.trim()?.equals("да", ignoreCase = true) == true)
}
