package com.misano.app.viewmodel

import com.misano.app.data.local.FavoriteEntity

/**
 * Keys join mediaType and contentId with a colon, and duplicate favorites collapse into one key.
 */
private class FavoriteKeysMapper {
    // The second value only triggers recomputation and is not used.
    suspend operator fun invoke(list: List<FavoriteEntity>, trigger: Unit): Set<String> =
        list.map { fav -> "${fav.mediaType}:${fav.contentId}" }.toSet()
}
