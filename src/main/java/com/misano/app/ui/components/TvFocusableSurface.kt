package com.misano.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.misano.app.ui.theme.LocalMisaNoThemeTokens

/**
 * Adds [focusRequester] and [testTag] to a modifier chain only when they are given, so the
 * shared controls below can take both as optional parameters.
 */
internal fun Modifier.optionalFocusAndTag(focusRequester: FocusRequester?, testTag: String?): Modifier {
    var result = this
    if (focusRequester != null) result = result.focusRequester(focusRequester)
    if (testTag != null) result = result.testTag(testTag)
    return result
}

/**
 * A clickable card that D-pad focus can reach. The theme turns indications off, so focus shows as
 * a scale of [focusScale] and a primary-coloured border instead of a ripple. [content] receives
 * whether the card is focused, and draws in the surface's content colour.
 */
@Composable
fun TvFocusableSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    focusRequester: FocusRequester? = null,
    focusScale: Float = 1.03f,
    contentDescription: String? = null,
    testTag: String? = null,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val tokens = LocalMisaNoThemeTokens.current
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .scale(if (isFocused) focusScale else 1f)
            .optionalFocusAndTag(focusRequester, testTag)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier)
            .clip(shape)
            .background(if (isFocused) colors.surfaceContainerHighest else colors.surface)
            .border(
                width = if (isFocused) 2.dp else tokens.borderWidth,
                color = if (isFocused) colors.primary else colors.outline,
                shape = shape
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // Like a Material Surface, the card sets the content colour its texts and icons default to.
        CompositionLocalProvider(LocalContentColor provides colors.onSurface) {
            content(isFocused)
        }
    }
}
