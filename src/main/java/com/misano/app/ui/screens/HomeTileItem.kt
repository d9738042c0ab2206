/*
 * Holds the text, icon, optional badge, test tag and click action for one home tile.
 */
package com.misano.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeTileItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val badgeText: String?,
    val testTag: String,
    val onClick: () -> Unit
)
