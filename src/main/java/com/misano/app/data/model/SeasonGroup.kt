/*
 * Groups one season's episodes under its number and display name.
 */
package com.misano.app.data.model

data class SeasonGroup(
    val seasonNumber: Int,
    val name: String,
    val episodes: List<EpisodeItem>
)
