package com.misano.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.misano.app.data.model.CategoryItem
import com.misano.app.ui.theme.LocalMisaNoThemeTokens
import com.misano.app.ui.theme.StatusAmber

/**
 * One sidebar row of a package (category) list: optional icon, label and item count. The
 * selected row is filled with the accent; the focused row gets a border. [iconTint] defaults to
 * the row's text colour.
 */
@Composable
fun PackageRowItem(
    label: String,
    count: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    iconTint: Color = Color.Unspecified,
    focusRequester: FocusRequester? = null
) {
    val tokens = LocalMisaNoThemeTokens.current
    val colors = MaterialTheme.colorScheme
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val contentColor = if (isSelected) colors.onPrimary else colors.onSurface
    Row(
        modifier = modifier
            .fillMaxWidth()
            .optionalFocusAndTag(focusRequester, testTag)
            .clip(tokens.buttonShape)
            .background(
                when {
                    isSelected -> colors.primary
                    isFocused -> colors.surfaceContainerHighest
                    else -> Color.Transparent
                }
            )
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) colors.onSurface else Color.Transparent,
                shape = tokens.buttonShape
            )
            .selectable(selected = isSelected, interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIcon != null) {
            Icon(
                leadingIcon,
                contentDescription = null,
                tint = if (iconTint == Color.Unspecified) contentColor else iconTint,
                modifier = Modifier.size(18.dp)
            )
        }
        Text(
            text = label,
            color = contentColor,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = count.toString(),
            color = if (isSelected) colors.onPrimary else colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * A section's package sidebar (tagged [sidebarTag]): [title], an optional [header], then favourites,
 * all and one row per category, each with its count. Row tags are `<tagPrefix>_favorites`,
 * `<tagPrefix>_all` and `<tagPrefix>_<categoryId>`.
 */
@Composable
fun PackageList(
    title: String,
    sidebarTag: String,
    favoritesLabel: String,
    favoritesCount: Int,
    favoritesId: String,
    allLabel: String,
    allCount: Int,
    allId: String,
    categories: List<CategoryItem>,
    countsByCategory: Map<String, Int>,
    selectedId: String,
    onSelect: (String) -> Unit,
    tagPrefix: String,
    header: @Composable () -> Unit = {},
) {
    val tokens = LocalMisaNoThemeTokens.current
    Column(
        modifier = Modifier
            .width(225.dp)
            .fillMaxHeight()
            .clip(tokens.tileShape)
            .background(MaterialTheme.colorScheme.surface)
            .border(tokens.borderWidth, MaterialTheme.colorScheme.outline, tokens.tileShape)
            .padding(10.dp)
            .focusGroup()
            .testTag(sidebarTag),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        )
        header()
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            item(key = favoritesId, contentType = "package_row") {
                PackageRowItem(
                    label = favoritesLabel,
                    count = favoritesCount,
                    isSelected = selectedId == favoritesId,
                    onClick = { onSelect(favoritesId) },
                    leadingIcon = Icons.Rounded.Star,
                    iconTint = if (selectedId == favoritesId) MaterialTheme.colorScheme.onPrimary else StatusAmber,
                    focusRequester = null,
                    testTag = "${tagPrefix}_favorites",
                )
            }
            item(key = allId, contentType = "package_row") {
                PackageRowItem(
                    label = allLabel,
                    count = allCount,
                    isSelected = selectedId == allId,
                    onClick = { onSelect(allId) },
                    focusRequester = null,
                    testTag = "${tagPrefix}_all",
                )
            }
            items(categories, key = { it.categoryId }, contentType = { "package_row" }) { category ->
                PackageRowItem(
                    label = category.categoryName,
                    count = countsByCategory[category.categoryId] ?: 0,
                    isSelected = selectedId == category.categoryId,
                    onClick = { onSelect(category.categoryId) },
                    focusRequester = null,
                    testTag = "${tagPrefix}_${category.categoryId}",
                )
            }
        }
    }
}
