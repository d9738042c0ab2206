package com.misano.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.misano.app.ui.theme.LocalMisaNoThemeTokens

/**
 * A focusable, selectable chip in the theme's chip shape: filled with the accent when [selected],
 * ringed when focused. Without a [testTag] the chip is tagged "chip_<label>".
 */
@Composable
fun TvFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    focusRequester: FocusRequester? = null,
    testTag: String? = null
) {
    val tokens = LocalMisaNoThemeTokens.current
    val colors = MaterialTheme.colorScheme
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val contentColor = if (selected) colors.onPrimary else colors.onSurface
    Row(
        modifier = modifier
            .scale(if (isFocused) 1.06f else 1f)
            .optionalFocusAndTag(focusRequester, testTag ?: "chip_$label")
            .clip(tokens.chipShape)
            .background(if (selected) colors.primary else colors.surfaceContainerHigh)
            .border(
                width = if (isFocused) 2.dp else tokens.borderWidth,
                color = if (isFocused) colors.onSurface else colors.outline,
                shape = tokens.chipShape
            )
            .selectable(selected = selected, interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(18.dp))
        }
        Text(text = label, color = contentColor, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}
