/*
 * Keeps the Параметры clear-before-loading attribute as raw text, null when the attribute is
 * absent; this class does not interpret its value.
 */
package com.garterex.marking.data

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

/**
 * Parameters element
 * Флаг очистки содержимого приложения перед загрузкой
 */
@Root(name = "Параметры", strict = false)
data class Параметры(
    @field:Attribute(name = "Очищать_Содержимое_Приложения_Перед_Загрузкой", required = false)
    var очищать: String? = null
) {
    override fun toString(): String = "Параметры(очищать=$очищать)"
}
