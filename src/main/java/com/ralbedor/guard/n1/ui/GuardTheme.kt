/*
 * Builds the app's Material 3 theme from two positional token sets, one light and one dark. Each
 * set feeds a colour scheme through a fixed slot-to-token mapping, and also feeds a status colour
 * set that status() builds. GuardTheme uses its dark flag to pick one scheme and the matching
 * status set, installs them together with the shared shapes and typography, and publishes the
 * status colours through LocalGuardStatus. Every typography rung is a copy of Material's bodyLarge
 * made by style(). File-level vals initialise top to bottom, so tokens, tiles and Base must stay
 * declared above the values that read them.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// GuardTheme: kit tokens, colour schemes, status colours, shapes and typography.
private val Navy = Color(0xFF0C2F4D)
/**
 * Teal, White and the Danger red below are shared by both themes: they fill token slots, the
 * inversePrimary of both schemes and fixed status entries.
 */
private val Teal = Color(0xFF3CB39F)
private val White = Color(0xFFFFFFFF)
/**
 * status() passes Danger and White unchanged to both themes.
 */
private val Danger = Color(0xFFD42C2C)

// Kit tokens for the light theme, in KitTokens constructor order.
internal val LightTokens = KitTokens(
    White,
    Color(0xFFF4F7F9),
    Color(0xFF16364F),
    Color(0xFF5B6F80),
    Color(0xFFDFE7ED),
    Color(0xFFE8F5F1),
    Color(0xFF16634F),
    Color(0xFFFFF3DA),
    Color(0xFF795313),
    Color(0xFF126958),
    White,
    Color(0xFFEAF0F4),
    White,
    Color(0xFFEAF0F4),
    Color(0xFF126958),
    Color(0xFFE9F6F3),
    Color(0xFF5B6F80),
    Color(0xFFB42626),
    Color(0xFFFDE8E7),
    Navy,
    White,
)

// Kit tokens for the dark theme, in KitTokens constructor order.
internal val DarkTokens = KitTokens(
    Color(0xFF0D2840),
    Color(0xFF071A2B),
    Color(0xFFF0F6FA),
    Color(0xFFA9BFCE),
    Color(0xFF244660),
    Color(0xFF164A40),
    Color(0xFFA6E9D8),
    Color(0xFF4B3C23),
    Color(0xFFFFE0A2),
    Color(0xFF88DDC8),
    Navy,
    Color(0xFF15344E),
    Color(0xFF15344E),
    Color(0xFF0D2840),
    Color(0xFF88DDC8),
    Color(0xFF123B4B),
    Color(0xFF7390A3),
    Color(0xFFFFA39E),
    Color(0xFF452433),
    Teal,
    Navy,
)

// Category tile colours per theme (background, ink).
internal val LightTiles = CategoryTiles(
    TileColors(Color(0xFFE8F5F1), Color(0xFF126958)),
    TileColors(Color(0xFFFBF1E0), Color(0xFFB8760E)),
    TileColors(Color(0xFFEBEFF7), Color(0xFF4A68AE)),
    TileColors(Color(0xFFEEF0F4), Color(0xFF344256)),
    TileColors(Color(0xFFFFF3DA), Color(0xFFB8760E)),
)

/**
 * Each entry is a background then an ink, in the same category order as LightTiles; status() picks
 * one of the two sets with its dark test.
 */
internal val DarkTiles = CategoryTiles(
    TileColors(Color(0xFF164A40), Color(0xFF88DDC8)),
    TileColors(Color(0xFF4B3C23), Color(0xFFFFE0A2)),
    TileColors(Color(0xFF22335A), Color(0xFFB9C8F0)),
    TileColors(Color(0xFF2A3646), Color(0xFFD0D8E2)),
    TileColors(Color(0xFF4B3C23), Color(0xFFFFE0A2)),
)

private val lightSchemeDefault = lightColorScheme()

/** One scheme. Every slot is set from the kit tokens; none left to derive. */
public val LightColors: ColorScheme = lightColorScheme(
    primary = LightTokens.link,
    onPrimary = LightTokens.onLink,
    primaryContainer = LightTokens.successBg,
    onPrimaryContainer = LightTokens.link,
    secondary = LightTokens.muted,
    onSecondary = LightTokens.surface,
    secondaryContainer = LightTokens.inset,
    onSecondaryContainer = LightTokens.text,
    tertiary = LightTokens.link,
    onTertiary = LightTokens.onLink,
    tertiaryContainer = LightTokens.successBg,
    onTertiaryContainer = LightTokens.link,
    inverseSurface = LightTokens.text,
    inverseOnSurface = LightTokens.page,
    inversePrimary = Teal,
    scrim = DarkTokens.page,
    background = LightTokens.page,
    onBackground = LightTokens.text,
    surface = LightTokens.page,
    onSurface = LightTokens.text,
    onSurfaceVariant = LightTokens.muted,
    surfaceContainerLowest = LightTokens.surface,
    surfaceContainerLow = LightTokens.inset,
    surfaceContainer = LightTokens.track,
    surfaceContainerHigh = LightTokens.control,
    surfaceContainerHighest = LightTokens.inset,
    surfaceDim = LightTokens.page,
    surfaceBright = LightTokens.surface,
    surfaceVariant = LightTokens.inset,
    outline = LightTokens.fieldEdge,
    outlineVariant = LightTokens.border,
    error = LightTokens.dangerText,
    onError = LightTokens.onAction,
    errorContainer = LightTokens.dangerBg,
    onErrorContainer = LightTokens.text,
    surfaceTint = LightTokens.page,
)

/**
 * Uses the same slot-to-token mapping as LightColors, only reading DarkTokens, so a change to one
 * mapping should be mirrored in the other. inversePrimary and scrim hold the same colours in both
 * schemes, because both take Teal and DarkTokens.page.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = DarkTokens.link,
    onPrimary = DarkTokens.onLink,
    primaryContainer = DarkTokens.successBg,
    onPrimaryContainer = DarkTokens.link,
    secondary = DarkTokens.muted,
    onSecondary = DarkTokens.surface,
    secondaryContainer = DarkTokens.inset,
    onSecondaryContainer = DarkTokens.text,
    tertiary = DarkTokens.link,
    onTertiary = DarkTokens.onLink,
    tertiaryContainer = DarkTokens.successBg,
    onTertiaryContainer = DarkTokens.link,
    inverseSurface = DarkTokens.text,
    inverseOnSurface = DarkTokens.page,
    inversePrimary = Teal,
    scrim = DarkTokens.page,
    background = DarkTokens.page,
    onBackground = DarkTokens.text,
    surface = DarkTokens.page,
    onSurface = DarkTokens.text,
    onSurfaceVariant = DarkTokens.muted,
    surfaceContainerLowest = DarkTokens.surface,
    surfaceContainerLow = DarkTokens.inset,
    surfaceContainer = DarkTokens.track,
    surfaceContainerHigh = DarkTokens.control,
    surfaceContainerHighest = DarkTokens.inset,
    surfaceDim = DarkTokens.page,
    surfaceBright = DarkTokens.surface,
    surfaceVariant = DarkTokens.inset,
    outline = DarkTokens.fieldEdge,
    outlineVariant = DarkTokens.border,
    error = DarkTokens.dangerText,
    onError = DarkTokens.onAction,
    errorContainer = DarkTokens.dangerBg,
    onErrorContainer = DarkTokens.text,
    surfaceTint = DarkTokens.page,
)

// [dark] selects both the colour scheme and the status colours.
@Composable
public fun GuardTheme(dark: Boolean = false, content: @Composable () -> Unit) {
    // Toggling dark swaps the Material colour scheme and the LocalGuardStatus value together,
    // so components that read MaterialTheme colours follow the mode.
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, shapes = GuardShapes, typography = GuardTypography) { CompositionLocalProvider(LocalGuardStatus provides (if (dark) DarkStatus else LightStatus)) { content() } }
}

/**
 * status() runs once, when the file's top-level values initialise, so LightTokens, DarkTokens, the
 * tile sets and the brand colours above must already be set.
 */
internal val LightStatus: GuardStatusColors = status(LightTokens)

internal val DarkStatus: GuardStatusColors = status(DarkTokens)

// Status colours for a token set; the dark variants are picked when the tokens share the dark page colour.
private fun status(tokens: KitTokens): GuardStatusColors {
    // The theme is inferred from the page colour rather than passed in. LightTokens.page differs
    // from DarkTokens.page, so LightStatus gets the light variants and LightTiles. Any other token
    // set whose page equals DarkTokens.page would get the dark variants.
    val dark = tokens.page == DarkTokens.page
    // All 24 arguments are positional, so their order must match the GuardStatusColors
    // constructor. Apart from the token reads, the dark flag chooses four things: the two orange
    // literals, Teal or link, Navy or White, and DarkTiles or LightTiles.
    return GuardStatusColors(
        tokens.successText,
        tokens.successBg,
        tokens.successText,
        tokens.warningText,
        tokens.warningBg,
        tokens.warningText,
        Color(if (dark) 0xFFFFB68A else 0xFF9A4100),
        Color(if (dark) 0xFF4A2A14 else 0xFFFFEBDD),
        tokens.border,
        tokens.text,
        Danger,
        White,
        Teal,
        tokens.action,
        tokens.onAction,
        tokens.successBg,
        tokens.successText,
        if (dark) Teal else tokens.link,
        if (dark) Navy else White,
        tokens.agent,
        tokens.agentBg,
        Teal,
        if (dark) DarkTiles else LightTiles,
        tokens.muted,
    )
}

/**
 * Medium, large and extraLarge share one 22dp radius, so components that use any of the three
 * roles get the same corners.
 */
val GuardShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(22.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(22.dp),
)

/**
 * Kept outside GuardShapes, so category tiles get a 12dp radius that no Material shape role uses.
 */
val GuardTileShape: RoundedCornerShape = RoundedCornerShape(12.dp)

// Body text style every typography rung is derived from.
val Base: TextStyle = Typography().bodyLarge

// Derives a rung from [Base]; [spacing] is in ems, scaled by the font size.
internal fun style(size: Int, lineHeight: Int, weight: FontWeight, spacing: Float) = Base.copy(fontSize = size.sp, fontWeight = weight, letterSpacing = (size * spacing).sp, lineHeight = lineHeight.sp)

/**
 * Letter spacing is the size times the em factor, so a negative factor tightens the text and a
 * zero factor sets letterSpacing to exactly 0.sp. For example, headlineLarge gives 28 × -0.02 =
 * -0.56sp, and labelSmall gives 12 × 0.016666668 ≈ 0.2sp. Typography() fills any rung left out
 * here with Material's default, and all fifteen are set. Base must stay declared above this value,
 * or it is still null when these copies run.
 */
private val GuardTypography = Typography(
    displayLarge = style(36, 40, FontWeight.SemiBold, -0.02f),
    displayMedium = style(36, 40, FontWeight.SemiBold, -0.02f),
    displaySmall = style(36, 40, FontWeight.SemiBold, -0.02f),
    headlineLarge = style(28, 34, FontWeight.SemiBold, -0.02f),
    headlineMedium = style(28, 34, FontWeight.SemiBold, -0.02f),
    headlineSmall = style(22, 28, FontWeight.SemiBold, -0.01f),
    titleLarge = style(22, 26, FontWeight.SemiBold, 0f),
    titleMedium = style(18, 24, FontWeight.SemiBold, 0f),
    titleSmall = style(16, 22, FontWeight.SemiBold, 0f),
    bodyLarge = style(16, 22, FontWeight.Normal, 0f),
    bodyMedium = style(14, 20, FontWeight.Normal, 0f),
    bodySmall = style(12, 17, FontWeight.Normal, 0f),
    labelLarge = style(16, 20, FontWeight.SemiBold, 0f),
    labelMedium = style(14, 20, FontWeight.Medium, 0f),
    labelSmall = style(12, 16, FontWeight.SemiBold, 0.016666668f),
)

/**
 * Code outside any GuardTheme receives LightStatus by default. Because the local is static, a
 * change to the provided value recomposes the whole content subtree instead of only the readers,
 * which suits a value that changes only when the dark flag flips.
 */
val LocalGuardStatus = staticCompositionLocalOf { LightStatus }
