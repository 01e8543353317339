/*
 * Holds one marking code read from a Марка element's text content; because that text is not
 * required, an element without it is accepted.
 */
package com.garterex.marking.data

import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

/**
 * Single mark - inside marks nomenclature
 * Содержит код маркировки
 */
@Root(name = "Марка", strict = false)
data class MarkCode(
    @field:Text(required = false)
    var код: String = ""  // The marking code string
) {
    override fun toString(): String = "Марка(код=$код)"
}
