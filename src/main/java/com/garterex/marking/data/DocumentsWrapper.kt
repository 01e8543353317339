/*
 * Maps the Документы XML element to Документ entries. Each Документ is a direct child
 * because inline is true, and the list stays empty when none are present.
 */
package com.garterex.marking.data

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Wrapper for list of documents
 */
@Root(name = "Документы", strict = false)
data class ДокументыWrapper(
    @field:ElementList(entry = "Документ", inline = true, required = false)
    var документы: MutableList<Документ> = mutableListOf()
) {
    override fun toString(): String = "ДокументыWrapper(документы=$документы)"
}
