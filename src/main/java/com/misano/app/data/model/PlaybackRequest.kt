/*
 * Carries what playback needs: contentId, title, streamUrl and mediaType are required, and every
 * other field defaults to empty, zero or null.
 */
package com.misano.app.data.model

data class PlaybackRequest(
    val contentId: String,
    val title: String,
    val subtitle: String = "",
    val streamUrl: String,
    val fallbackStreamUrl: String? = null,
    val mediaType: MediaType,
    val posterUrl: String = "",
    val startPositionMs: Long = 0L,
    val seriesId: String = "",
    val seasonNumber: Int = 0,
    val episodeNumber: Int = 0,
    val episodeId: String = "",
    val externalSubtitleUrl: String? = null,
    val episodePlaylist: List<EpisodeItem> = emptyList(),
    val liveChannelPlaylist: List<LiveChannel> = emptyList(),
)
