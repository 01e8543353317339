/*
 * Turns raw document fields into display values: a sum string becomes a two-decimal ruble amount,
 * the status codes NEW, SHORTAGE, CLOSED and ARCHIVED map to Russian labels and colors, and
 * free-text operation types are matched by substring. The color functions read MaterialTheme, so
 * they must run inside composition.
 */
package com.garterex.marking.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Преобразует сумму документа в удобочитаемый формат
 */
fun formatSumma(summa: String): String {
    return try {
        // Strips ordinary spaces and turns a decimal comma into a point, so "1 234,5" becomes
        // "1234.5".
        val cleanSumma = summa.replace(" ", "").replace(",", ".")
        // Null here means the text is not a number, and then the raw text is returned with the
        // ruble sign appended.
        val amount = cleanSumma.toDoubleOrNull()

        when {
            // Rounds to two places using the default locale's separator, so 1234.5 gives "1234,50
            // ₽" under a Russian locale.
            amount != null -> String.format("%.2f ₽", amount)
            else -> summa + " ₽"
        }
    } catch (e: Exception) {
        summa + " ₽"
    }
}

/**
 * Возвращает читаемый текст статуса документа
 */
fun getDocumentStatusText(status: String): String {
    return when (status) {
        "NEW" -> "Новый"
        "SHORTAGE" -> "Недостача"
        "CLOSED" -> "Закрыт"
        "ARCHIVED" -> "Архивирован"
        else -> status
    }
}

/**
 * Возвращает цвет для типа операции и его текстовый вид
 */
@Composable
fun getDocumentTypeInfo(docType: String): Pair<String, Color> {
    return when {
        // Checks run in order with case ignored, and the first substring match wins; an unmatched
        // type gets a dimmed onSurface color.
        docType.contains("реализация", ignoreCase = true) ->
            "Реализация" to MaterialTheme.colorScheme.secondary
        docType.contains("поступление", ignoreCase = true) ->
            "Поступление" to MaterialTheme.colorScheme.primary
        docType.contains("возврат", ignoreCase = true) ->
            "Возврат" to MaterialTheme.colorScheme.tertiary
        else ->
            "Другой" to MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    }
}

/**
 * Возвращает цвет фона плашки статуса документа
 */
@Composable
fun getDocumentBackgroundColor(status: String): Color {
    return when (status) {
        "NEW" -> MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
        "SHORTAGE" -> Color(0xFFFFC107).copy(alpha = 0.2f)
        "CLOSED", "ARCHIVED" -> Color(0xFF4CAF50).copy(alpha = 0.2f)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
}

/**
 * Возвращает цвет для статуса документа
 */
@Composable
fun getDocumentStatusColor(status: String): Color {
    return when (status) {
        "NEW" -> MaterialTheme.colorScheme.primary
        "SHORTAGE" -> MaterialTheme.colorScheme.error
        "CLOSED", "ARCHIVED" -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.onSurface
    }
}
