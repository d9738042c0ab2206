/*
 * Holds one style's seven background, surface, outline and text colours for either light or dark
 * mode.
 */
package com.misano.app.ui.theme

import androidx.compose.ui.graphics.Color

data class SurfaceStylePalette(
    val background: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val surfaceHighest: Color,
    val outline: Color,
    val textPrimary: Color,
    val textSecondary: Color
)
