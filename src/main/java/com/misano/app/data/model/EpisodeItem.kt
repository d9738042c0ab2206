package com.misano.app.data.model

/** A series episode. Episodes whose [streamUrl] is a live .m3u8/.ts
 *  (not a real file) are NOT downloadable and should be treated as streaming-only. */
data class EpisodeItem(
    val episodeId: String,
    val seriesId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val plot: String = "",
    val duration: String = "",
    val containerExtension: String = "mp4",
    val streamUrl: String = "",
    val thumbnailUrl: String = ""
) {
    /** True only if a direct file download is likely to work. */
    val isDownloadable: Boolean
        get() = streamUrl.lowercase().let {
            (it.startsWith("http://") || it.startsWith("https://")) &&
                !it.contains(".m3u8") && !it.endsWith(".ts")
        }
}
