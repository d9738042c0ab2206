/*
 * Packs three counts into one Triple, ordered favorite, progress, download.
 */
package com.misano.app.viewmodel

class UserCountsCombiner {
    suspend operator fun invoke(favoriteCount: Int, progressCount: Int, downloadCount: Int) =
        Triple(favoriteCount, progressCount, downloadCount)
}
