/*
 * Binds one watch-progress entry to the resume callback, handing over the whole entry when
 * invoked.
 */
package com.misano.app.ui.screens

import com.misano.app.data.model.WatchProgress

internal class FavoriteResumeAction(
    private val onResumeProgress: (WatchProgress) -> Unit,
    private val progress: WatchProgress
) : () -> Unit {
    override fun invoke() {
        onResumeProgress(progress)
    }
}
