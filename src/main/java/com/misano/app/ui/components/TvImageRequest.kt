package com.misano.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest

/**
 * A Coil request for [imageUrl] decoded at [width] x [height] pixels, so large posters are not
 * kept at full size in memory on TV boxes. Remembered per url and size; use it as the model of
 * AsyncImage.
 */
@Composable
fun rememberTvImageRequest(imageUrl: String, width: Int, height: Int): ImageRequest {
    val context = LocalContext.current
    return remember(imageUrl, width, height) {
        ImageRequest.Builder(context)
            .data(imageUrl)
            .size(width, height)
            .crossfade(true)
            .build()
    }
}
