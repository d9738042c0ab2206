/*
 * Holds the six accent colours for one accent choice; accentPaletteFor builds one per
 * AppAccentColor.
 */
package com.misano.app.ui.theme

import androidx.compose.ui.graphics.Color

data class AccentPalette(
    val primary: Color,
    val primaryDark: Color,
    val primaryContainerDark: Color,
    val primaryContainerLight: Color,
    val onPrimary: Color,
    val secondary: Color
)
