package com.misano.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.misano.app.data.model.AppThemeStyle

/** Global app skin: theme style, dark flag, shapes and border width. */
data class MisaNoThemeTokens(
    val style: AppThemeStyle = AppThemeStyle.CLASSIC,
    val isDark: Boolean = true,
    val cardShape: Shape = RoundedCornerShape(14.dp),
    val tileShape: Shape = RoundedCornerShape(16.dp),
    val buttonShape: Shape = RoundedCornerShape(12.dp),
    val chipShape: Shape = RoundedCornerShape(24.dp),
    val badgeShape: Shape = RoundedCornerShape(8.dp),
    val borderWidth: Dp = 1.dp
)
