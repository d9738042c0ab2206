/*
 * Turns raw JSON text from an Xtream-style server into the app's model objects, and builds
 * playback URLs from a base URL, the account credentials and an item id. Each public parse method
 * first checks that the trimmed text starts with "{" or "[". Otherwise it returns an empty list or
 * a fallback result. It then walks the JSON, skipping entries that lack an id or a name. Most
 * field reads go through the private safeString extension, which turns missing keys, JSON nulls
 * and the word "null" into empty strings, so defaults are applied with ifBlank. Stream URLs prefer
 * an item's direct_source; the build*Url methods are the fallback, and the details parsers overlay
 * server values on an item the caller already has.
 */
package com.misano.app.data.remote

import android.util.Base64
import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.ConnectionMode
import com.misano.app.data.model.EpgProgram
import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.LiveStreamFormat
import com.misano.app.data.model.MovieDetails
import com.misano.app.data.model.SeasonGroup
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.VodMovie
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so its methods can be called in any order and from any thread.
 */
object XtreamParser {

    /**
     * Reads a login response into an XtreamAuthResult. The session is filled in even when
     * authentication fails, so the caller still gets status, expiry and connection counts. Text
     * that starts with "{" but is not valid JSON makes the JSONObject constructor throw, and the
     * exception reaches the caller.
     */
    fun parseAuth(
        rawJson: String,
        serverUrl: String,
        username: String,
        password: String
    ): XtreamAuthResult {
        val trimmed = rawJson.trim()
        // A body that is not a JSON object, such as an HTML error page, ends here with
        // INVALID_RESPONSE and a null session.
        if (!trimmed.startsWith("{")) {
            return XtreamAuthResult(
                isAuthenticated = false,
                status = "INVALID_RESPONSE",
                message = "Server did not return a valid Xtream JSON response.",
                session = null
            )
        }
        val root = JSONObject(trimmed)
        val userInfo = root.optJSONObject("user_info") ?: return XtreamAuthResult(
            isAuthenticated = false,
            status = "INVALID_RESPONSE",
            message = "Missing user_info block in server response.",
            session = null
        )
        val serverInfo = root.optJSONObject("server_info")
        // The auth flag can arrive as a number or as a string. optInt converts "1" or 1 to 1, and
        // authRaw is the fallback for values optInt cannot read. Anything else counts as 0.
        val authRaw = userInfo.optString("auth", "0").trim()
        val authInt = userInfo.optInt("auth", authRaw.toIntOrNull() ?: 0)
        val status = userInfo.optString("status", "").trim()
        val message = userInfo.optString("message", "").trim()
        // A blank or non-numeric exp_date leaves the expiry null instead of failing.
        val expDate = userInfo.optString("exp_date", "").trim().toLongOrNull()
        // Only the exact string form "1" marks a trial; a numeric 1 is read back as "1" and also
        // counts.
        val isTrial = userInfo.optString("is_trial", "0") == "1"
        val activeCons = userInfo.optString("active_cons", "0").toIntOrNull() ?: 0
        // Missing or unreadable counts fall back to 0 active connections and 1 allowed connection.
        val maxConnections = userInfo.optString("max_connections", "1").toIntOrNull() ?: 1
        val serverProtocol = serverInfo?.optString("server_protocol", "").takeUnless { it.isNullOrBlank() }
            ?: if (serverUrl.startsWith("https://", ignoreCase = true)) "https" else "http"
        // https_port is used only when the protocol is https and that port is present; otherwise
        // port is used. With no server_info block the port is an empty string.
        val serverPort = buildString {
            if (serverInfo != null) {
                val httpsPort = serverInfo.optString("https_port", "")
                append(
                    when {
                        serverProtocol.equals("https", ignoreCase = true) && httpsPort.isNotBlank() -> httpsPort
                        else -> serverInfo.optString("port", "")
                    }
                )
            }
        }
        // The server's status text wins. A blank status becomes "Active" or "Unauthorized" from
        // the auth flag, and lastSyncEpochMs stays 0 for the caller to set.
        val session = AccountSession(
            serverUrl = serverUrl,
            username = username,
            password = password,
            connectionMode = ConnectionMode.XTREAM_API,
            status = status.ifBlank { if (authInt == 1) "Active" else "Unauthorized" },
            expiryEpochSeconds = expDate,
            isTrial = isTrial,
            activeConnections = activeCons,
            maxConnections = maxConnections,
            serverProtocol = serverProtocol,
            serverPort = serverPort,
            lastSyncEpochMs = 0L
        )
        return XtreamAuthResult(
            isAuthenticated = authInt == 1,
            status = session.status,
            message = message,
            session = session
        )
    }

    /**
     * Unlike the stream parsers, this reads fields with optString directly. It keeps only objects
     * whose trimmed id and name are both non-blank, in array order.
     */
    fun parseCategories(rawJson: String): List<CategoryItem> {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("[")) return emptyList()
        val array = JSONArray(trimmed)
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val categoryId = item.optString("category_id", "").trim()
                val categoryName = item.optString("category_name", "").trim()
                if (categoryId.isBlank() || categoryName.isBlank()) continue
                add(
                    CategoryItem(
                        categoryId = categoryId,
                        categoryName = categoryName
                    )
                )
            }
        }
    }

    /**
     * Maps a live stream array to LiveChannel objects. The credentials and format are needed only
     * for entries without a usable direct_source.
     */
    fun parseLiveStreams(
        rawJson: String,
        baseUrl: String,
        username: String,
        password: String,
        format: LiveStreamFormat
    ): List<LiveChannel> {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("[")) return emptyList()
        val array = JSONArray(trimmed)
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val streamId = item.safeString("stream_id")
                val name = item.safeString("name")
                if (streamId.isBlank() || name.isBlank()) continue

                // Channels without a category are grouped under the fixed id "uncategorized", so
                // every channel has a non-blank categoryId.
                val categoryId = item.safeString("category_id").ifBlank { "uncategorized" }
                val logoUrl = item.safeString("stream_icon")
                val epgChannelId = item.safeString("epg_channel_id")
                // A missing or non-numeric num falls back to the 1-based array position, which
                // counts skipped entries too. For example, the third element without num becomes
                // 3.
                val num = item.safeString("num").toIntOrNull() ?: index + 1

                // Prefer direct_source if present; else build URL
                val directSource = item.safeString("direct_source")
                // The case-insensitive "http" prefix accepts both http and https links. Anything
                // else, including an empty value, leads to a built URL.
                val resolvedStreamUrl = if (directSource.startsWith("http", ignoreCase = true)) {
                    directSource
                } else {
                    buildLiveStreamUrl(
                        baseUrl = baseUrl,
                        username = username,
                        password = password,
                        streamId = streamId,
                        format = format
                    )
                }

                add(
                    LiveChannel(
                        streamId = streamId,
                        name = name,
                        categoryId = categoryId,
                        logoUrl = logoUrl,
                        streamUrl = resolvedStreamUrl,
                        epgChannelId = epgChannelId,
                        streamNumber = num
                    )
                )
            }
        }
    }

    /**
     * Maps a VOD array to VodMovie objects. It follows the same skip and default rules as
     * parseLiveStreams, plus defaults for the movie fields.
     */
    fun parseVodStreams(
        rawJson: String,
        baseUrl: String,
        username: String,
        password: String
    ): List<VodMovie> {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("[")) return emptyList()
        val array = JSONArray(trimmed)
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val streamId = item.safeString("stream_id")
                val name = item.safeString("name")
                if (streamId.isBlank() || name.isBlank()) continue

                val categoryId = item.safeString("category_id").ifBlank { "uncategorized" }
                val poster = item.safeString("stream_icon")
                // Falls back to rating_5based when rating is blank, so the value may be on either
                // scale.
                val rating = item.safeString("rating").ifBlank {
                    item.safeString("rating_5based")
                }
                // The extension defaults to "mp4" and feeds both the stored field and the built
                // URL.
                val ext = item.safeString("container_extension").ifBlank { "mp4" }
                // A missing or non-numeric added time becomes 0.
                val added = item.safeString("added").toLongOrNull() ?: 0L

                // Extract year from title if available
                val year = extractYearFromTitle(name).ifBlank {
                    item.safeString("year")
                }

                // direct_source preferred; else build from container_extension
                val directSource = item.safeString("direct_source")
                val resolvedStreamUrl = if (directSource.startsWith("http", ignoreCase = true)) {
                    directSource
                } else {
                    buildVodStreamUrl(
                        baseUrl = baseUrl,
                        username = username,
                        password = password,
                        streamId = streamId,
                        containerExtension = ext
                    )
                }

                add(
                    VodMovie(
                        streamId = streamId,
                        name = name,
                        categoryId = categoryId,
                        posterUrl = poster,
                        rating = rating,
                        year = year,
                        containerExtension = ext,
                        streamUrl = resolvedStreamUrl,
                        addedTimestamp = added
                    )
                )
            }
        }
    }

    /**
     * Enriches a movie already taken from the VOD list with data from its detail response. Each
     * field keeps the fallback value unless the response has a non-blank replacement.
     */
    fun parseMovieDetails(
        rawJson: String,
        fallbackMovie: VodMovie,
        baseUrl: String,
        username: String,
        password: String
    ): MovieDetails {
        val trimmed = rawJson.trim()
        // A body that is not an object returns the fallback movie with empty detail fields.
        if (!trimmed.startsWith("{")) return MovieDetails(movie = fallbackMovie)
        val root = JSONObject(trimmed)
        val info = root.optJSONObject("info")
        val movieData = root.optJSONObject("movie_data")

        // Update containerExtension from movie_data if available
        val resolvedExtension = movieData?.safeString("container_extension")?.takeIf { it.isNotBlank() }
            ?: fallbackMovie.containerExtension
        val resolvedStreamId = movieData?.safeString("stream_id")?.takeIf { it.isNotBlank() }
            ?: fallbackMovie.streamId

        // If fallback has no URL, build it now
        val resolvedStreamUrl = if (fallbackMovie.streamUrl.isBlank()) {
            buildVodStreamUrl(baseUrl, username, password, resolvedStreamId, resolvedExtension)
        } else {
            fallbackMovie.streamUrl
        }

        // Cover image can be in backdrop_path array or single movie_image
        val coverUrl: String = info?.optJSONArray("backdrop_path")?.let { arr ->
            if (arr.length() > 0) arr.optString(0, "") else ""
        }?.takeIf { it.isNotBlank() }
            ?: info?.safeString("movie_image")
            ?: ""

        // releasedate is tried before release_date, and the result is empty without an info block.
        val releaseDate: String = info?.let {
            val fromReleasedate = it.safeString("releasedate")
            if (fromReleasedate.isBlank()) it.safeString("release_date") else fromReleasedate
        } ?: ""

        // Update year from info if available
        val resolvedYear = releaseDate.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }
            ?: fallbackMovie.year

        // The poster comes from movie_image. plot falls back to description, and cast falls back
        // to actors.
        return MovieDetails(
            movie = fallbackMovie.copy(
                posterUrl = info?.safeString("movie_image")?.takeIf { it.isNotBlank() } ?: fallbackMovie.posterUrl,
                rating = info?.safeString("rating")?.takeIf { it.isNotBlank() } ?: fallbackMovie.rating,
                year = resolvedYear,
                containerExtension = resolvedExtension,
                streamUrl = resolvedStreamUrl
            ),
            plot = info?.safeString("plot").orEmpty().ifBlank { info?.safeString("description").orEmpty() },
            cast = info?.safeString("cast").orEmpty().ifBlank { info?.safeString("actors").orEmpty() },
            director = info?.safeString("director").orEmpty(),
            genre = info?.safeString("genre").orEmpty(),
            releaseDate = releaseDate,
            duration = info?.safeString("duration").orEmpty(),
            backdropUrl = coverUrl
        )
    }

    /**
     * Maps a series array to SeriesItem objects. Entries without a series_id or name are skipped,
     * and a blank category becomes "uncategorized".
     */
    fun parseSeriesList(rawJson: String): List<SeriesItem> {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("[")) return emptyList()
        val array = JSONArray(trimmed)
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val seriesId = item.safeString("series_id")
                val name = item.safeString("name")
                if (seriesId.isBlank() || name.isBlank()) continue

                val categoryId = item.safeString("category_id").ifBlank { "uncategorized" }
                val cover = item.safeString("cover")
                val plot = item.safeString("plot")

                // Extract rating and genre if available
                val rating = item.safeString("rating").ifBlank { item.safeString("rating_5based") }
                // Both the camelCase releaseDate key and the snake_case release_date key are
                // accepted, with camelCase first.
                val releaseDate = item.safeString("releaseDate").ifBlank { item.safeString("release_date") }
                val genre = item.safeString("genre")

                add(
                    SeriesItem(
                        seriesId = seriesId,
                        name = name,
                        categoryId = categoryId,
                        coverUrl = cover,
                        plot = plot,
                        rating = rating,
                        releaseDate = releaseDate,
                        genre = genre
                    )
                )
            }
        }
    }

    /**
     * Enriches a listed series with info, season names and episodes. Seasons are grouped, ordered
     * and named here, and parseEpisodeArray fills the shared map.
     */
    fun parseSeriesDetails(
        rawJson: String,
        fallbackSeries: SeriesItem,
        baseUrl: String,
        username: String,
        password: String
    ): SeriesDetails {
        val trimmed = rawJson.trim()
        // A body that is not an object yields the fallback series with no seasons.
        if (!trimmed.startsWith("{")) return SeriesDetails(series = fallbackSeries)
        val root = JSONObject(trimmed)
        val info = root.optJSONObject("info")

        // Cover image can be in backdrop_path array or single cover string
        val coverUrl: String = info?.optJSONArray("backdrop_path")?.let { arr ->
            if (arr.length() > 0) arr.optString(0, "") else ""
        }?.takeIf { it.isNotBlank() }
            ?: info?.safeString("cover")
            ?: ""

        // Each field is replaced only by a non-blank info value. Here releaseDate is read only
        // from the camelCase key.
        val updatedSeries = fallbackSeries.copy(
            name = info?.safeString("name")?.takeIf { it.isNotBlank() } ?: fallbackSeries.name,
            coverUrl = info?.safeString("cover")?.takeIf { it.isNotBlank() } ?: fallbackSeries.coverUrl,
            plot = info?.safeString("plot")?.takeIf { it.isNotBlank() } ?: fallbackSeries.plot,
            rating = info?.safeString("rating")?.takeIf { it.isNotBlank() } ?: fallbackSeries.rating,
            releaseDate = info?.safeString("releaseDate")?.takeIf { it.isNotBlank() } ?: fallbackSeries.releaseDate,
            genre = info?.safeString("genre")?.takeIf { it.isNotBlank() } ?: fallbackSeries.genre
        )

        // Parse seasons array for human-readable season names
        val seasonNameMap = linkedMapOf<Int, String>()
        // Builds a map from season number to display name. Entries whose season_number is not
        // numeric, or whose name is blank, are skipped, and a later entry with the same number
        // overwrites an earlier one.
        root.optJSONArray("seasons")?.let { seasonsArr ->
            for (i in 0 until seasonsArr.length()) {
                val season = seasonsArr.optJSONObject(i) ?: continue
                val seasonNumber = season.safeString("season_number").toIntOrNull() ?: continue
                val seasonName = season.safeString("name")
                if (seasonName.isNotBlank()) seasonNameMap[seasonNumber] = seasonName
            }
        }

        // Parse episodes, handling both JSONArray (keyed by season int) and JSONObject (keyed by season string)
        val episodesRoot = root.opt("episodes")
        // A sorted map makes seasons come out in ascending number order, whatever order the JSON
        // keys or array positions have.
        val seasonEpisodesMap = sortedMapOf<Int, MutableList<EpisodeItem>>()

        // Object form: keys are season numbers. A non-numeric key is filed under season 1, and it
        // merges with any real season 1.
        if (episodesRoot is JSONObject) {
            // Format: { "1": [...], "2": [...] } — keys are season number strings
            episodesRoot.keys().forEach { seasonKey ->
                val seasonNumber = seasonKey.toIntOrNull() ?: 1
                // Keys whose value is not an array are ignored.
                val episodeArr = episodesRoot.optJSONArray(seasonKey) ?: return@forEach
                parseEpisodeArray(
                    episodeArr = episodeArr,
                    seriesId = fallbackSeries.seriesId,
                    seasonNumber = seasonNumber,
                    baseUrl = baseUrl,
                    username = username,
                    password = password,
                    target = seasonEpisodesMap
                )
            }
        } else if (episodesRoot is JSONArray) {
            // Format: [[episodes_s1], [episodes_s2]]
            for (i in 0 until episodesRoot.length()) {
                // Array form: the position gives the season, so the first inner array is season 1.
                // A non-array slot is skipped but still uses up its number.
                val episodeArr = episodesRoot.optJSONArray(i) ?: continue
                parseEpisodeArray(
                    episodeArr = episodeArr,
                    seriesId = fallbackSeries.seriesId,
                    seasonNumber = i + 1,
                    baseUrl = baseUrl,
                    username = username,
                    password = password,
                    target = seasonEpisodesMap
                )
            }
        }

        // Seasons without a name in the seasons array are shown as "Season N". Episodes inside
        // each season are ordered by episode number.
        val seasons = seasonEpisodesMap.map { (season, episodes) ->
            SeasonGroup(
                seasonNumber = season,
                // Use human name from seasons array, fallback to "Season N"
                name = seasonNameMap[season] ?: "Season $season",
                episodes = episodes.sortedBy { it.episodeNumber }
            )
        }

        return SeriesDetails(
            series = updatedSeries,
            // Parse cast and director from series info
            cast = info?.safeString("cast").orEmpty(),
            director = info?.safeString("director").orEmpty(),
            backdropUrl = coverUrl,
            seasons = seasons
        )
    }

    /**
     * Parses a single season's episode array into the target map.
     * Handles episode ID, number, title, plot, duration, container extension, and stream URL.
     */
    private fun parseEpisodeArray(
        episodeArr: JSONArray,
        seriesId: String,
        seasonNumber: Int,
        baseUrl: String,
        username: String,
        password: String,
        target: MutableMap<Int, MutableList<EpisodeItem>>
    ) {
        // Fills target in place. Episodes with a blank id are dropped, because the id is what the
        // stream URL is built from.
        for (i in 0 until episodeArr.length()) {
            val episode = episodeArr.optJSONObject(i) ?: continue
            val episodeId = episode.safeString("id")
            if (episodeId.isBlank()) continue

            // The episode's own season field overrides the season passed in, so an episode can
            // land in a different group than the array it came from.
            val episodeSeason = episode.safeString("season").toIntOrNull() ?: seasonNumber
            // A missing episode_num falls back to the 1-based position in this array. That number
            // is also used in the default title.
            val episodeNum = episode.safeString("episode_num").toIntOrNull() ?: i + 1
            val title = episode.safeString("title").ifBlank { "Episode $episodeNum" }
            val ext = episode.safeString("container_extension").ifBlank { "mp4" }

            // Extract info object for plot, duration, thumbnail
            val episodeInfo = episode.optJSONObject("info")
            val episodePlot = episodeInfo?.safeString("plot").orEmpty()
            val episodeDuration = episodeInfo?.safeString("duration").orEmpty()
            val episodeThumbnail = episodeInfo?.safeString("movie_image").orEmpty()

            // direct_source preferred; else build
            val directSource = episode.safeString("direct_source")
            val resolvedUrl = if (directSource.startsWith("http", ignoreCase = true)) {
                directSource
            } else {
                // Episode URLs use the episode id, not the series id, under the /series/ path.
                buildSeriesEpisodeUrl(baseUrl, username, password, episodeId, ext)
            }

            val episodeItem = EpisodeItem(
                episodeId = episodeId,
                seriesId = seriesId,
                seasonNumber = episodeSeason,
                episodeNumber = episodeNum,
                title = title,
                plot = episodePlot,
                duration = episodeDuration,
                containerExtension = ext,
                streamUrl = resolvedUrl,
                thumbnailUrl = episodeThumbnail
            )
            // Creates the season's list the first time that season is seen, then appends in array
            // order. The caller sorts the list later.
            target.getOrPut(episodeSeason) { mutableListOf() }.add(episodeItem)
        }
    }

    fun buildLiveStreamUrl(
        baseUrl: String,
        username: String,
        password: String,
        streamId: String,
        format: LiveStreamFormat
    ): String {
        val cleanedBase = baseUrl.trimEnd('/')
        return "$cleanedBase/live/$username/$password/$streamId.${format.urlExtension}"
    }

    /**
     * The extension is trimmed and loses any leading dots, and a blank one becomes "mp4". For
     * example, ".mkv" with id 7 gives ".../movie/<user>/<pass>/7.mkv".
     */
    fun buildVodStreamUrl(
        baseUrl: String,
        username: String,
        password: String,
        streamId: String,
        containerExtension: String
    ): String {
        val cleanedBase = baseUrl.trimEnd('/')
        val ext = containerExtension.trim().trimStart('.').ifBlank { "mp4" }
        return "$cleanedBase/movie/$username/$password/$streamId.$ext"
    }

    /**
     * Same rules as buildVodStreamUrl, but keyed by episode id under /series/.
     */
    fun buildSeriesEpisodeUrl(
        baseUrl: String,
        username: String,
        password: String,
        episodeId: String,
        containerExtension: String
    ): String {
        val cleanedBase = baseUrl.trimEnd('/')
        val ext = containerExtension.trim().trimStart('.').ifBlank { "mp4" }
        return "$cleanedBase/series/$username/$password/$episodeId.$ext"
    }

    /**
     * Picks the current and next programme from a short EPG response. nowEpochSeconds defaults to
     * the device clock but can be passed in to fix the reference time.
     */
    fun parseShortEpg(
        rawJson: String,
        streamId: String,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000
    ): ChannelEpgInfo {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("{")) return ChannelEpgInfo(streamId = streamId)
        // Unlike the other parsers, malformed JSON here is caught and returns an empty
        // ChannelEpgInfo instead of throwing.
        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return ChannelEpgInfo(streamId = streamId)
        val listings = root.optJSONArray("epg_listings") ?: return ChannelEpgInfo(streamId = streamId)
        val programs = buildList {
            for (index in 0 until listings.length()) {
                val item = listings.optJSONObject(index) ?: continue
                // Titles and descriptions may be Base64-encoded or plain. Entries whose decoded
                // title is blank are dropped.
                val title = decodeXtreamBase64OrPlain(item.safeString("title")).trim()
                if (title.isBlank()) continue
                val description = decodeXtreamBase64OrPlain(item.safeString("description")).trim()
                // A numeric timestamp is preferred. Otherwise the text date is parsed, and 0 means
                // unknown.
                val startTs = item.safeString("start_timestamp").toLongOrNull()
                    ?: parseEpgDateToEpochSeconds(item.safeString("start"))
                    ?: 0L
                val endTs = item.safeString("stop_timestamp").toLongOrNull()
                    ?: parseEpgDateToEpochSeconds(item.safeString("end"))
                    ?: 0L
                add(
                    EpgProgram(
                        title = title,
                        description = description,
                        startEpochSeconds = startTs,
                        endEpochSeconds = endTs
                    )
                )
            }
        }.sortedBy { it.startEpochSeconds }
        if (programs.isEmpty()) return ChannelEpgInfo(streamId = streamId)
        // The first choice is the first programme with a valid range containing now; both ends are
        // included. For example, with 10–20 and 20–30 and now at 20, the current one is 10–20.
        // Failing that, it takes the first programme not yet ended or with no end, and then the
        // earliest programme.
        val current = programs.firstOrNull {
            it.startEpochSeconds > 0 && it.endEpochSeconds > it.startEpochSeconds &&
                nowEpochSeconds in it.startEpochSeconds..it.endEpochSeconds
        } ?: programs.firstOrNull { it.endEpochSeconds == 0L || it.endEpochSeconds > nowEpochSeconds } ?: programs.first()
        // The next programme is the one right after current in start order, and it is null when
        // current is the last.
        val currentIndex = programs.indexOf(current)
        val next = programs.getOrNull(currentIndex + 1)
        // fetchedAtMs is set only when a programme was found; the empty-result returns above use
        // the defaults.
        return ChannelEpgInfo(
            streamId = streamId,
            currentProgram = current,
            nextProgram = next,
            fetchedAtMs = System.currentTimeMillis()
        )
    }

    /**
     * Decides whether a string is Base64 or plain text and returns readable text in both cases.
     * Any doubt keeps the original trimmed string.
     */
    internal fun decodeXtreamBase64OrPlain(raw: String): String {
        val cleaned = raw.trim()
        if (cleaned.isEmpty()) return ""
        // If it contains Unicode or spaces, assume already plaintext
        if (cleaned.any { it.code > 127 || it.code == 32 }) return cleaned
        // The Base64 alphabet, a length of at least 4 and a multiple of 4 are required. Plain
        // ASCII words of a suitable length pass this test, so the checks after decoding are what
        // keep them from being replaced.
        val looksBase64 = cleaned.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/' || it == '=' } &&
            cleaned.length >= 4 && cleaned.length % 4 == 0
        if (!looksBase64) return cleaned
        // A decode error, a blank result, control characters other than newline, CR and tab, or a
        // replacement character from invalid UTF-8 all cause the original string to be returned.
        return runCatching {
            String(Base64.decode(cleaned, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull()?.takeIf { it.isNotBlank() && it.none { c -> c.code < 32 && c != '\n' && c != '\r' && c != '\t' } && !it.contains('\uFFFD') } ?: cleaned
    }

    /**
     * Tries each pattern in order in UTC and returns the first that parses, converted to seconds.
     * The return inside runCatching leaves this function at once, and any parse error moves on to
     * the next pattern. The third pattern takes the offset from the text, which overrides the UTC
     * default. A null result means no pattern matched.
     */
    private fun parseEpgDateToEpochSeconds(dateStr: String): Long? {
        if (dateStr.isBlank()) return null
        val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssX")
        for (pattern in patterns) {
            runCatching {
                val sdf = SimpleDateFormat(pattern, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.parse(dateStr)?.let { return it.time / 1000L }
            }
        }
        return null
    }

    /**
     * Finds the first standalone 19xx or 20xx number in a title, or returns an empty string. Word
     * boundaries mean "Movie2019" gives no year.
     */
    private fun extractYearFromTitle(name: String): String {
        val regex = Regex("""\b(19|20)\d{2}\b""")
        return regex.find(name)?.value.orEmpty()
    }

    /**
     * Reads any JSON value as trimmed text. A missing key, JSON null and the text "null" in any
     * case all become "". Numbers use toString, so 42 becomes "42" and 4.5 becomes "4.5".
     */
    private fun JSONObject.safeString(key: String): String {
        if (isNull(key)) return ""
        val value = opt(key) ?: return ""
        return when (value) {
            JSONObject.NULL -> ""
            is String -> value.trim().takeUnless { it.equals("null", true) }.orEmpty()
            else -> value.toString().trim().takeUnless { it.equals("null", true) }.orEmpty()
        }
    }
}
