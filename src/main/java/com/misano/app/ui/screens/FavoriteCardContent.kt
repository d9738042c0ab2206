/*
 * Draws a favorite card's body: a rounded square thumbnail followed by the title and a type label.
 * The poster loads from the favorite's URL when one is set; otherwise the supplied type icon fills
 * the square. The invoke extension on BoxScope must be called from within a Box's content.
 */
package com.misano.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.misano.app.data.local.FavoriteEntity
import com.misano.app.ui.components.rememberTvImageRequest

internal class FavoriteCardContent(
    private val item: FavoriteEntity,
    private val typeIcon: ImageVector,
    private val typeLabel: String
) {
    @Composable
    fun BoxScope.invoke(
        focused: Boolean
    ) {
        // The row spans the full width with a 10dp inset and 12dp between thumbnail and text, both
        // centered vertically.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Poster thumbnail, or the type icon when there is no poster
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // A blank or whitespace-only URL counts as missing, so that favorite gets the icon
                // rather than an image request.
                if (item.posterUrl.isNotBlank()) {
                    // Crop fills the 52dp square and trims the overflow; the title doubles as the
                    // image's accessibility description.
                    AsyncImage(
                        model = rememberTvImageRequest(item.posterUrl, 128, 128),
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The icon has no description because the title beside it already names the
                    // item.
                    Icon(typeIcon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                }
            }
            // weight(1f) takes the width left after the thumbnail and gap, so a long title is cut
            // to one line with an ellipsis instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    typeLabel,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
