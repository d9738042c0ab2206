/*
 * Binds one watch-progress entry to the remove callback, which then receives that entry's
 * contentId and its own media type.
 */
package com.misano.app.ui.screens

import com.misano.app.data.model.MediaType
import com.misano.app.data.model.WatchProgress

internal class FavoriteRemoveProgressAction(
    private val onRemoveProgress: (String, MediaType) -> Unit,
    private val progress: WatchProgress
) : () -> Unit {
    override fun invoke() {
        onRemoveProgress(progress.contentId, progress.mediaType)
    }
}
