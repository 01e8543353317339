/*
 * Maps the Документы XML element to DocumentRecord entries. Each Документ is a direct child
 * because inline is true, and the list stays empty when none are present.
 */
package com.garterex.marking.data

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Wrapper for list of documents
 */
@Root(name = "Документы", strict = false)
data class DocumentsWrapper(
    @field:ElementList(entry = "Документ", inline = true, required = false)
    var документы: MutableList<DocumentRecord> = mutableListOf()
) {
    override fun toString(): String = "ДокументыWrapper(документы=$документы)"
}
