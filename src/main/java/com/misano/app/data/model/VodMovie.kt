/*
 * Holds one movie's catalogue fields and decides whether its stream URL points to a plain
 * downloadable file.
 */
package com.misano.app.data.model

data class VodMovie(
    val streamId: String,
    val name: String,
    val categoryId: String,
    val posterUrl: String,
    val rating: String = "",
    val year: String = "",
    val containerExtension: String = "mp4",
    val streamUrl: String = "",
    val addedTimestamp: Long = 0
) {
    fun isDownloadable(): Boolean {
        val url = streamUrl.lowercase()
        // Case is ignored, and only http or https URLs qualify, minus .m3u8 playlists anywhere in
        // the URL and URLs ending in .ts.
        return (url.startsWith("http://") || url.startsWith("https://")) &&
            !url.contains(".m3u8") && !url.endsWith(".ts")
    }
}
