/*
 * Maps a theme style plus a dark/light flag to a SurfaceStylePalette, and an accent choice to an
 * AccentPalette. Because the two lookups are separate, any surface set can be combined with any
 * accent. Both functions are pure lookups with no shared state, and each call builds a new data
 * class from fixed ARGB values. Only the CLASSIC style draws on the named Obsidian and Daylight
 * constants; the other styles write their colours inline.
 */
package com.misano.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.misano.app.data.model.AppAccentColor
import com.misano.app.data.model.AppThemeStyle

/**
 * Dark CLASSIC set, declared in the same order as the SurfaceStylePalette constructor parameters,
 * from background through textSecondary.
 */
val ObsidianBg = Color(0xFF0B0D14)
val ObsidianSurface = Color(0xFF131722)
val ObsidianSurfaceHigh = Color(0xFF1C2233)
val ObsidianSurfaceHighest = Color(0xFF252D42)
val ObsidianOutline = Color(0xFF2E3852)
val ObsidianTextPrimary = Color(0xFFF8FAFC)
val ObsidianTextSecondary = Color(0xFF94A3B8)

/**
 * Light CLASSIC counterpart of the Obsidian set, in the same parameter order.
 */
val DaylightBg = Color(0xFFF3F5FA)
val DaylightSurface = Color(0xFFFFFFFF)
val DaylightSurfaceHigh = Color(0xFFE9EEF7)
val DaylightSurfaceHighest = Color(0xFFDCE4F2)
val DaylightOutline = Color(0xFFCBD5E1)
val DaylightTextPrimary = Color(0xFF0F172A)
val DaylightTextSecondary = Color(0xFF475569)

/**
 * These belong to neither palette, so they stay the same across style, dark mode and accent.
 * StatusEmerald and StatusAmber hold the same values as the GREEN and GOLD primaries but are
 * separate constants, so editing one leaves the other unchanged.
 */
val LiveCrimson = Color(0xFFEF4444)
val StatusEmerald = Color(0xFF10B981)
val StatusAmber = Color(0xFFF59E0B)

/**
 * This when is an expression with no else branch, so every AppThemeStyle value must have a branch
 * and a new style will not compile until one is added here. Inside each branch, isDark chooses
 * between the dark and light sets.
 */
fun surfacePaletteFor(style: AppThemeStyle, isDark: Boolean): SurfaceStylePalette =
    when (style) {
        AppThemeStyle.CLASSIC -> if (isDark) {
            // The arguments are positional, so their order alone sets each colour's role: the
            // first becomes background, the fifth outline and the last textSecondary. Swapping two
            // lines silently swaps those roles.
            SurfaceStylePalette(
                ObsidianBg,
                ObsidianSurface,
                ObsidianSurfaceHigh,
                ObsidianSurfaceHighest,
                ObsidianOutline,
                ObsidianTextPrimary,
                ObsidianTextSecondary
            )
        } else {
            SurfaceStylePalette(
                DaylightBg,
                DaylightSurface,
                DaylightSurfaceHigh,
                DaylightSurfaceHighest,
                DaylightOutline,
                DaylightTextPrimary,
                DaylightTextSecondary
            )
        }

        AppThemeStyle.GLASS -> {
            if (isDark) {
                SurfaceStylePalette(
                    Color(0xFF06101F),
                    Color(0xFF102138),
                    Color(0xFF18304F),
                    Color(0xFF213F66),
                    Color(0xFF3E638E),
                    Color(0xFFF4F9FF),
                    Color(0xFFA7C1DE)
                )
            } else {
                SurfaceStylePalette(
                    Color(0xFFEAF1FA),
                    Color(0xFFF9FCFF),
                    Color(0xFFDEEAF8),
                    Color(0xFFCEE0F5),
                    Color(0xFF9FBCE0),
                    Color(0xFF0B1C33),
                    Color(0xFF435D7D)
                )
            }
        }

        AppThemeStyle.CINEMATIC -> {
            if (isDark) {
                // Same positional order as every other branch: background, surface, surfaceHigh,
                // surfaceHighest, outline, textPrimary, textSecondary.
                SurfaceStylePalette(
                    Color(0xFF000000),
                    Color(0xFF0E0E12),
                    Color(0xFF18181F),
                    Color(0xFF23232D),
                    Color(0xFF2D2D38),
                    Color(0xFFFFFFFF),
                    Color(0xFFA1A1AA)
                )
            } else {
                SurfaceStylePalette(
                    Color(0xFFF6F4EF),
                    Color(0xFFFFFFFF),
                    Color(0xFFECE8DF),
                    Color(0xFFE0DACD),
                    Color(0xFFCFC7B8),
                    Color(0xFF141311),
                    Color(0xFF57534E)
                )
            }
        }

        AppThemeStyle.SPORT -> {
            if (isDark) {
                SurfaceStylePalette(
                    Color(0xFF071214),
                    Color(0xFF102024),
                    Color(0xFF193036),
                    Color(0xFF23414A),
                    Color(0xFF335B66),
                    Color(0xFFF5FCFD),
                    Color(0xFF9AC0C9)
                )
            } else {
                SurfaceStylePalette(
                    Color(0xFFECF3F2),
                    Color(0xFFFFFFFF),
                    Color(0xFFDDEAE8),
                    Color(0xFFCCE0DD),
                    Color(0xFF95B8B3),
                    Color(0xFF0B1F21),
                    Color(0xFF3E5C60)
                )
            }
        }
    }

/**
 * This is also an exhaustive when with no else, so each AppAccentColor needs a branch. Arguments
 * map by position to primary, primaryDark, primaryContainerDark, primaryContainerLight, onPrimary
 * and secondary. For example, for RED, Color(0xFF4C1116) becomes primaryContainerDark and
 * Color(0xFFFFDAD9) becomes primaryContainerLight.
 */
fun accentPaletteFor(accent: AppAccentColor): AccentPalette =
    when (accent) {
        AppAccentColor.RED -> AccentPalette(
            Color(0xFFE50914),
            Color(0xFFB80710),
            Color(0xFF4C1116),
            Color(0xFFFFDAD9),
            Color.White,
            Color(0xFFFF6B6B)
        )

        AppAccentColor.BLUE -> AccentPalette(
            Color(0xFF2563EB),
            Color(0xFF1D4ED8),
            Color(0xFF142856),
            Color(0xFFDBEAFE),
            Color.White,
            Color(0xFF60A5FA)
        )

        AppAccentColor.GREEN -> AccentPalette(
            Color(0xFF10B981),
            Color(0xFF059669),
            Color(0xFF0D3D2E),
            Color(0xFFD1FAE5),
            Color.White,
            Color(0xFF34D399)
        )

        AppAccentColor.PURPLE -> AccentPalette(
            Color(0xFF8B5CF6),
            Color(0xFF7C3AED),
            Color(0xFF2F1D5B),
            Color(0xFFEDE9FE),
            Color.White,
            Color(0xFFA78BFA)
        )

        // GOLD is the only accent whose onPrimary is not Color.White, so anything drawn with
        // onPrimary differs for this accent alone.
        AppAccentColor.GOLD -> AccentPalette(
            Color(0xFFF59E0B),
            Color(0xFFD97706),
            Color(0xFF4A310A),
            Color(0xFFFEF3C7),
            Color(0xFF1A1200),
            Color(0xFFFBBF24)
        )
    }
