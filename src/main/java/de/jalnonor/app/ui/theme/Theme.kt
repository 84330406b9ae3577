/*
 * Defines a fixed dark palette and a type scale, and hands both to Material 3 through
 * JalnoNorTheme, so any composable inside that wrapper reads its colors and text styles from
 * MaterialTheme. The raw colors are public top-level values that code can use directly. The color
 * scheme and typography are private and reachable only through the theme. JalnoNorTheme takes no
 * dark or light flag, so the same dark scheme applies whatever the system setting is.
 */
package de.jalnonor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Dunkles Farbschema mit blauen und cyanfarbenen Akzenten.
val Ink = Color(0xFF080B12)
val Ink800 = Color(0xFF0B101A)
/**
 * Panel backs the surface role and Panel2, a slightly darker tone, backs surfaceVariant, so cards
 * and inset areas stand apart from the Ink background.
 */
val Panel = Color(0xFF111827)
val Panel2 = Color(0xFF0D1420)
val Brand = Color(0xFF2563EB)
val BrandLight = Color(0xFF3B82F6)
val Cyan = Color(0xFF06B6D4)
val Foreground = Color(0xFFF3F6FB)
val Muted = Color(0xFF9AA8BD)
val Line = Color(0xFF22304A)
val Rose = Color(0xFFFB7185)
val Amber = Color(0xFFFCD34D)

/**
 * The on-colors are paired for contrast: white text sits on the blue primaries, while Ink sits on
 * the light cyan, amber and rose roles. Roles not named here keep the darkColorScheme defaults.
 */
private val JalnoNorColors = darkColorScheme(
    primary = BrandLight,
    onPrimary = Color.White,
    primaryContainer = Brand,
    onPrimaryContainer = Color.White,
    secondary = Cyan,
    onSecondary = Ink,
    secondaryContainer = Color(0xFF0E3A46),
    onSecondaryContainer = Color(0xFFCFFAFE),
    tertiary = Amber,
    onTertiary = Ink,
    background = Ink,
    onBackground = Foreground,
    surface = Panel,
    onSurface = Foreground,
    surfaceVariant = Panel2,
    onSurfaceVariant = Muted,
    error = Rose,
    onError = Ink,
    outline = Line
)

// Editorial type scale — starke Headlines, lockere Fließtexte.
private val JalnoNorTypography = Typography(
    displayLarge = TextStyle(
        fontSize = 38.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-1).sp,
        lineHeight = 44.sp
    ),
    headlineLarge = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.7).sp,
        lineHeight = 36.sp
    ),
    headlineMedium = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.4).sp,
        lineHeight = 30.sp
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.3).sp,
        lineHeight = 26.sp
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 24.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 21.sp
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 18.sp
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.3.sp,
        lineHeight = 16.sp
    )
)

/**
 * Typography slots left unset, such as bodySmall or labelSmall, fall back to the Material 3
 * defaults rather than these sans-serif styles.
 */
@Composable
fun JalnoNorTheme(content: @Composable () -> Unit) {
    // MaterialTheme provides the scheme and typography to content through composition locals, so a
    // theme nested further down overrides them only for its own subtree.
    MaterialTheme(
        colorScheme = JalnoNorColors,
        typography = JalnoNorTypography,
        content = content
    )
}
