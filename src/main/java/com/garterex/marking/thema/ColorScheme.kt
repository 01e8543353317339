/*
 * Defines the app's Material 3 look: two fixed color schemes and one typography set. AppTheme
 * picks a scheme by the dark flag and hands it, with the typography, to MaterialTheme, so
 * composables inside its content read them from the theme. Roles not passed to darkColorScheme or
 * lightColorScheme keep those builders' default values, so the dark scheme leaves more roles at
 * defaults than the light one.
 */
package com.garterex.marking.thema

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Тёмная тема
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFA8C7FA),
    onPrimary = Color(0xFF003063),
    primaryContainer = Color(0xFF00468C),
    onPrimaryContainer = Color(0xFFD5E3FF),
    error = Color(0xFFFFB4AB),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    background = Color(0xFF1A1A1A),
    onBackground = Color(0xFFE5E5E5)
)

// Светлая тема
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF0062A0),              // Основной синий цвет
    onPrimary = Color.White,                  // Текст на главном синем

    primaryContainer = Color(0xFFD2E4FF),     // Светлый контейнер (например, фон кнопок в Light Mode)
    onPrimaryContainer = Color(0xFF001D36),   // Текст/иконки на контейнере

    surfaceVariant = Color(0xFFE7E7E7),       // Фон chip'ов, табов, второстепенных элементов

    secondaryContainer = Color(0xFFD8D8D8),
    tertiaryContainer = Color(0xFFCBCBCB),

    onSurfaceVariant = Color(0xFF2A2A2A),     // Вторичный текст
    onSecondaryContainer = Color(0xFF2A2A2A),
    onTertiaryContainer = Color(0xFF2A2A2A),

    error = Color(0xFFBA1A1A),                // Красный для ошибок
    errorContainer = Color(0xFFFCB49D),
    onErrorContainer = Color(0xFF410002),

    background = Color(0xFFFDFCFF),           // Фон экрана
    onBackground = Color(0xFF1A1C1E)
)

// Типографика
val Typography = Typography(
    headlineSmall = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 32.sp,
        letterSpacing = 0.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)

/**
 * Wraps content in MaterialTheme, and only composables inside content see these colors and fonts,
 * so call it near the top of the UI tree. darkTheme defaults to isSystemInDarkTheme(), which is
 * read during composition, so a change of the system setting recomposes with the other scheme.
 * Passing an explicit value overrides the system setting.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both schemes are private top-level vals built once, so switching only swaps which instance
    // is used.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
