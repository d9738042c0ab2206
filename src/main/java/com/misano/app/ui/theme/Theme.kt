/*
 * Builds the app's Compose theme from four settings: dark mode, accent color, theme style and
 * language. MisaNoTheme turns accent and surface palettes into a Material color scheme and chooses
 * Material shapes for the style. It also publishes layout direction, localized strings and MisaNo
 * shape tokens through composition locals, then wraps the content in MaterialTheme. themeTokensFor
 * and shapesFor each map every style to its own set of shapes: the tokens serve the app's own
 * surfaces, the Shapes serve Material components. Inside the theme, press and focus indications
 * and ripples are switched off.
 */
package com.misano.app.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.misano.app.data.model.AppAccentColor
import com.misano.app.data.model.AppLanguage
import com.misano.app.data.model.AppThemeStyle
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.i18n.stringsFor

/**
 * Outside MisaNoTheme, readers get the default-constructed tokens. Because this local is static,
 * providing a new value recomposes the whole subtree.
 */
val LocalMisaNoThemeTokens = staticCompositionLocalOf { MisaNoThemeTokens() }

/**
 * Each style maps to fixed shapes and a border width. isDark is only copied into the tokens and
 * changes no shape here, so a light and a dark theme of the same style get identical geometry.
 */
fun themeTokensFor(style: AppThemeStyle, isDark: Boolean): MisaNoThemeTokens = when (style) {
    AppThemeStyle.CLASSIC -> MisaNoThemeTokens(
        style = style,
        isDark = isDark,
        cardShape = RoundedCornerShape(14.dp),
        tileShape = RoundedCornerShape(16.dp),
        buttonShape = RoundedCornerShape(12.dp),
        chipShape = RoundedCornerShape(22.dp),
        badgeShape = RoundedCornerShape(8.dp),
        borderWidth = 1.dp
    )
    // GLASS has the roundest corners of the four styles, with cards at 22 dp against 14 dp for
    // CLASSIC, and it pairs them with the thicker 1.5 dp border.
    AppThemeStyle.GLASS -> MisaNoThemeTokens(
        style = style,
        isDark = isDark,
        cardShape = RoundedCornerShape(22.dp),
        tileShape = RoundedCornerShape(24.dp),
        buttonShape = RoundedCornerShape(18.dp),
        chipShape = RoundedCornerShape(26.dp),
        badgeShape = RoundedCornerShape(12.dp),
        borderWidth = 1.5.dp
    )
    AppThemeStyle.CINEMATIC -> MisaNoThemeTokens(
        style = style,
        isDark = isDark,
        cardShape = RoundedCornerShape(6.dp),
        tileShape = RoundedCornerShape(8.dp),
        buttonShape = RoundedCornerShape(5.dp),
        chipShape = RoundedCornerShape(6.dp),
        badgeShape = RoundedCornerShape(4.dp),
        borderWidth = 1.dp
    )
    // SPORT cuts two diagonal corners deeply and the other two only slightly. A card, for example,
    // is cut 12 dp at top-start and bottom-end and 3 dp at top-end and bottom-start.
    AppThemeStyle.SPORT -> MisaNoThemeTokens(
        style = style,
        isDark = isDark,
        cardShape = CutCornerShape(topStart = 12.dp, bottomEnd = 12.dp, topEnd = 3.dp, bottomStart = 3.dp),
        tileShape = CutCornerShape(topStart = 16.dp, bottomEnd = 16.dp, topEnd = 4.dp, bottomStart = 4.dp),
        buttonShape = CutCornerShape(topStart = 9.dp, bottomEnd = 9.dp, topEnd = 2.dp, bottomStart = 2.dp),
        chipShape = CutCornerShape(topStart = 10.dp, bottomEnd = 10.dp, topEnd = 2.dp, bottomStart = 2.dp),
        badgeShape = CutCornerShape(topStart = 6.dp, bottomEnd = 6.dp, topEnd = 2.dp, bottomStart = 2.dp),
        borderWidth = 1.5.dp
    )
}

/**
 * These shapes feed the Material components. The MisaNo tokens carry a separate set for the app's
 * own surfaces.
 */
private fun shapesFor(style: AppThemeStyle): Shapes = when (style) {
    AppThemeStyle.CLASSIC -> Shapes(
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(14.dp),
        large = RoundedCornerShape(18.dp),
        extraLarge = RoundedCornerShape(24.dp)
    )
    AppThemeStyle.GLASS -> Shapes(
        small = RoundedCornerShape(16.dp),
        medium = RoundedCornerShape(22.dp),
        large = RoundedCornerShape(26.dp),
        extraLarge = RoundedCornerShape(30.dp)
    )
    AppThemeStyle.CINEMATIC -> Shapes(
        small = RoundedCornerShape(4.dp),
        medium = RoundedCornerShape(6.dp),
        large = RoundedCornerShape(8.dp),
        extraLarge = RoundedCornerShape(10.dp)
    )
    // The large diagonal cut grows 8, 12, 16 and 20 dp from small to extraLarge, while the minor
    // cuts stay between 2 and 4 dp.
    AppThemeStyle.SPORT -> Shapes(
        small = CutCornerShape(topStart = 8.dp, bottomEnd = 8.dp, topEnd = 2.dp, bottomStart = 2.dp),
        medium = CutCornerShape(topStart = 12.dp, bottomEnd = 12.dp, topEnd = 3.dp, bottomStart = 3.dp),
        large = CutCornerShape(topStart = 16.dp, bottomEnd = 16.dp, topEnd = 4.dp, bottomStart = 4.dp),
        extraLarge = CutCornerShape(topStart = 20.dp, bottomEnd = 20.dp, topEnd = 4.dp, bottomStart = 4.dp)
    )
}

// LocalRippleConfiguration is still marked experimental in material3 1.3.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MisaNoTheme(
    isDarkMode: Boolean = true,
    accentColor: AppAccentColor = AppAccentColor.RED,
    themeStyle: AppThemeStyle = AppThemeStyle.CLASSIC,
    language: AppLanguage = AppLanguage.ARABIC,
    content: @Composable () -> Unit
) {
    // The accent palette depends only on accentColor, while the surfaces and tokens depend on both
    // style and dark mode.
    val accent = accentPaletteFor(accentColor)
    val surfaces = surfacePaletteFor(themeStyle, isDarkMode)
    val tokens = themeTokensFor(themeStyle, isDarkMode)

    // The two branches share most of their roles. They differ in primaryContainer,
    // onPrimaryContainer and secondary: dark mode uses accent.secondary over text in the
    // background color, and light mode uses accent.primaryDark over white. In both, error reuses
    // the accent primary, so error colors follow the chosen accent.
    val colorScheme = if (isDarkMode) darkColorScheme(
        primary = accent.primary,
        onPrimary = accent.onPrimary,
        primaryContainer = accent.primaryContainerDark,
        onPrimaryContainer = Color.White,
        secondary = accent.secondary,
        onSecondary = surfaces.background,
        background = surfaces.background,
        onBackground = surfaces.textPrimary,
        surface = surfaces.surface,
        onSurface = surfaces.textPrimary,
        surfaceVariant = surfaces.surfaceHigh,
        onSurfaceVariant = surfaces.textSecondary,
        error = accent.primary,
        onError = accent.onPrimary,
        outline = surfaces.outline,
        surfaceContainerHigh = surfaces.surfaceHigh,
        surfaceContainerHighest = surfaces.surfaceHighest
    ) else lightColorScheme(
        primary = accent.primary,
        onPrimary = accent.onPrimary,
        primaryContainer = accent.primaryContainerLight,
        onPrimaryContainer = surfaces.textPrimary,
        secondary = accent.primaryDark,
        onSecondary = Color.White,
        background = surfaces.background,
        onBackground = surfaces.textPrimary,
        surface = surfaces.surface,
        onSurface = surfaces.textPrimary,
        surfaceVariant = surfaces.surfaceHigh,
        onSurfaceVariant = surfaces.textSecondary,
        error = accent.primary,
        onError = accent.onPrimary,
        outline = surfaces.outline,
        surfaceContainerHigh = surfaces.surfaceHigh,
        surfaceContainerHighest = surfaces.surfaceHighest
    )

    // Only Arabic switches the layout to right-to-left, and every other language lays out left to
    // right.
    val layoutDirection = if (language == AppLanguage.ARABIC) LayoutDirection.Rtl else LayoutDirection.Ltr
    val strings = stringsFor(language)

    // These locals are provided outside MaterialTheme, so everything inside, including the
    // Material components, sees the chosen direction, strings and tokens. The tokens come from the
    // same style and dark flag as the color scheme, so custom surfaces and Material colors stay
    // consistent.
    CompositionLocalProvider(
        LocalLayoutDirection provides layoutDirection,
        LocalAppStrings provides strings,
        LocalMisaNoThemeTokens provides tokens
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = shapesFor(themeStyle),
            typography = MisaNoTypography
        ) {
            // Turn off default indications and ripples for everything inside the theme
            CompositionLocalProvider(
                LocalIndication provides NoIndication,
                LocalRippleConfiguration provides null
            ) {
                // The content runs innermost, so it sees the colors, shapes, typography, strings,
                // direction and the disabled indication all together.
                content()
            }
        }
    }
}

/**
 * An indication that draws nothing. The app's controls show D-pad focus with their own border and
 * scale, so the default press and focus overlays are switched off for the whole theme.
 */
private object NoIndication : IndicationNodeFactory {
    /**
     * Each call returns a new empty node, which draws nothing. Clickable and focusable modifiers
     * still track their interactions but paint no overlay.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode = object : Modifier.Node() {}

    /**
     * Equality and hash both go by identity. As a single object, NoIndication therefore always
     * compares equal to itself, so modifiers that compare indications between recompositions see
     * no change.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = System.identityHashCode(this)
}
