/*
 * Turns raw M3U playlist text into live channels and VOD movies, each with its own category list.
 * Lines are read in order. Each #EXTINF line loads a title, logo, group and tvg-id into running
 * state. The next http or https line uses that state to build one item and then resets it.
 * LinkedHashMap keeps the categories in the order they were first seen.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.VodMovie

object M3uParser {

    /**
     * Matches key="value" pairs. Keys are stored lowercased, so if a key appears twice the later
     * value overwrites the earlier one.
     */
    private val attrRegex = Regex("""([a-zA-Z0-9_-]+)="([^"]*)"""")

    fun parse(rawContent: String): ParsedM3uPlaylist {
        val lines = rawContent.lines()
        val liveCatMap = LinkedHashMap<String, CategoryItem>()
        val vodCatMap  = LinkedHashMap<String, CategoryItem>()
        val liveChannels = mutableListOf<LiveChannel>()
        val vodMovies    = mutableListOf<VodMovie>()

        // These hold metadata from the latest #EXTINF until its URL line arrives. A URL with no
        // preceding #EXTINF gets these defaults.
        var currentTitle     = ""
        var currentLogo      = ""
        var currentGroup     = "General"
        var currentTvgId     = ""
        // Counts URL lines across both live and VOD, so ids and channel numbers share one sequence
        // and the first URL gets 1.
        var index            = 0

        for (rawLine in lines) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue

            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                val attrs = mutableMapOf<String, String>()
                attrRegex.findAll(line).forEach { r ->
                    attrs[r.groupValues[1].lowercase()] = r.groupValues[2].trim()
                }
                currentLogo   = attrs["tvg-logo"] ?: ""
                currentTitle  = ""
                currentGroup  = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: "General"
                currentTvgId  = attrs["tvg-id"] ?: ""

                // Title after the first comma past the attributes, so a title may hold commas
                val commaIdx = line.indexOf(',', attrRegex.findAll(line).lastOrNull()?.range?.last ?: 0)
                // If the comma is the final character there is no title after it, so tvg-name is
                // used instead. If tvg-name is also missing, the title stays blank.
                if (commaIdx >= 0 && commaIdx < line.lastIndex) {
                    currentTitle = line.substring(commaIdx + 1).trim()
                } else {
                    attrs["tvg-name"]?.let { currentTitle = it }
                }
                continue
            }

            if (!line.startsWith("#") && (line.startsWith("http://", ignoreCase = true) ||
                        line.startsWith("https://", ignoreCase = true))) {
                // A blank title becomes "Channel <index>"; for example, the third URL with no
                // title is named "Channel 3".
                index++
                val title  = currentTitle.ifBlank { "Channel $index" }
                val url    = line
                val lower  = url.lowercase()

                // A URL counts as VOD if it has a /movie/ path or ends in .mp4, .mkv or .avi;
                // everything else is treated as live.
                val isVod = lower.contains("/movie/") || lower.endsWith(".mp4") ||
                        lower.endsWith(".mkv") || lower.endsWith(".avi")

                // The id comes from the hashCode of the lowercased group. So "Sports" and "sports"
                // share one id, and putIfAbsent keeps whichever spelling came first.
                val catId = "m3u_${currentGroup.lowercase().hashCode()}"

                if (isVod) {
                    vodCatMap.putIfAbsent(catId, CategoryItem(catId, currentGroup))
                    // Takes up to four characters after the last dot of the file name, e.g. "mkv"
                    // from ".../film.mkv", or "mp4" when the file name has no dot.
                    val ext = lower.substringAfterLast('/').substringAfterLast('.', "mp4").take(4)
                    vodMovies += VodMovie(
                        streamId           = "m3u_vod_$index",
                        name               = title,
                        categoryId         = catId,
                        posterUrl          = currentLogo,
                        containerExtension = ext,
                        streamUrl          = url
                    )
                } else {
                    liveCatMap.putIfAbsent(catId, CategoryItem(catId, currentGroup))
                    liveChannels += LiveChannel(
                        streamId   = "m3u_live_$index",
                        name       = title,
                        categoryId = catId,
                        logoUrl    = currentLogo,
                        streamUrl  = url,
                        epgChannelId = currentTvgId,
                        streamNumber = index
                    )
                }

                // Resetting stops this entry's metadata from carrying over to a later URL that has
                // no #EXTINF of its own.
                currentTitle = ""; currentLogo = ""
                currentGroup = "General"; currentTvgId = ""
            }
        }

        return ParsedM3uPlaylist(
            liveCategories = liveCatMap.values.toList(),
            liveChannels   = liveChannels,
            vodCategories  = vodCatMap.values.toList(),
            vodMovies      = vodMovies
        )
    }
}
