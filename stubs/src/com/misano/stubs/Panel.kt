/*
 * Stands in for an Xtream-codes IPTV panel (XUI/Xtream UI style), the server whose URL the user types
 * on the login screen: /player_api.php (probe, authentication, categories, streams, series, VOD and
 * series info, short EPG), /get.php (M3U playlist), the media URLs /live/, /movie/ and /series/ with
 * Range requests, and /images/ for logos and posters. Everything is computed from
 * stubs/data/catalogue.json and stubs/data/media, read again on each request.
 */
package com.misano.stubs

import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

internal class Panel(private val dataDir: File) {

    private class Account(val user: Map<String, Any?>, val status: String, val expSeconds: Long) {
        val active get() = status == "Active"
    }

    /** The catalogue of this request, and the base URL the client used (so that URLs point back at it). */
    private class Call(val data: Map<String, Any?>, val request: Request) {
        val base = "http://" + (request.header("host") ?: "127.0.0.1")
        fun absolute(path: String) = if (path.isEmpty() || path.startsWith("http")) path else base + path
    }

    fun handle(request: Request): Response {
        val call = Call(Json.read(File(dataDir, "catalogue.json")), request)
        val parts = request.path.trim('/').split('/')
        return when {
            request.path == "/player_api.php" -> playerApi(call)
            request.path == "/get.php" -> playlist(call)
            parts.size == 4 && parts[0] in MEDIA_KINDS -> media(call, parts)
            parts.size == 2 && parts[0] == "images" -> image(dataDir, parts[1])
            else -> text(404, "Not found")
        }
    }

    /** The account for these credentials, or null when the user is unknown or the password wrong. */
    private fun account(call: Call, username: String, password: String): Account? {
        val user = call.data.objs("accounts").firstOrNull { it.str("username") == username } ?: return null
        if (user.str("password") != password) return null
        val exp = LocalDate.parse(user.str("expires", "2100-01-01")).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
        val status = user.str("status", "Active")
        // Like the real panels, an active account whose date has passed is reported as Expired.
        val computed = if (status == "Active" && exp <= now()) "Expired" else status
        return Account(user, computed, exp)
    }

    private fun playerApi(call: Call): Response {
        val username = call.request.param("username")
        val password = call.request.param("password")
        // Without credentials the panel only shows that it is a panel (what the app's probe looks for).
        if (username.isEmpty() && password.isEmpty()) {
            return json(mapOf("user_info" to mapOf("auth" to 0), "server_info" to serverInfo(call)))
        }
        val account = account(call, username, password)
            ?: return json(mapOf("user_info" to mapOf("auth" to 0)))
        val action = call.request.param("action")
        if (action.isEmpty() || !account.active) return json(authInfo(call, account))
        val d = call.data
        val catFilter = call.request.param("category_id")
        fun inCategory(item: Map<String, Any?>) = catFilter.isEmpty() || item.str("category") == catFilter
        return when (action) {
            "get_live_categories" -> json(categories(d.objs("liveCategories")))
            "get_vod_categories" -> json(categories(d.objs("movieCategories")))
            "get_series_categories" -> json(categories(d.objs("seriesCategories")))
            "get_live_streams" -> json(d.objs("live").filter(::inCategory).mapIndexed { i, c -> liveStream(call, c, i) })
            "get_vod_streams" -> json(d.objs("movies").filter(::inCategory).mapIndexed { i, m -> vodStream(call, m, i) })
            "get_series" -> json(d.objs("series").filter(::inCategory).mapIndexed { i, s -> seriesItem(call, s, i) })
            "get_vod_info" -> vodInfo(call, call.request.param("vod_id"))
            "get_series_info" -> seriesInfo(call, call.request.param("series_id"))
            "get_short_epg" -> shortEpg(call)
            else -> text(400, "Unknown action: $action")
        }
    }

    private fun serverInfo(call: Call): Map<String, Any?> {
        val port = call.request.header("host")?.substringAfterLast(':', "80")?.takeIf { p -> p.all { it.isDigit() } } ?: "80"
        val now = now()
        return mapOf(
            "url" to call.request.host,
            "port" to port,
            "https_port" to "",
            "server_protocol" to "http",
            "rtmp_port" to "",
            "timezone" to "UTC",
            "timestamp_now" to now,
            "time_now" to DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
                .format(java.time.Instant.ofEpochSecond(now)),
        )
    }

    private fun authInfo(call: Call, account: Account): Map<String, Any?> {
        val u = account.user
        return mapOf(
            "user_info" to mapOf(
                "username" to u.str("username"),
                "password" to u.str("password"),
                "message" to call.data.str("message"),
                "auth" to 1,
                "status" to account.status,
                "exp_date" to account.expSeconds.toString(),
                "is_trial" to if (u.bool("isTrial")) "1" else "0",
                "active_cons" to u.str("activeConnections", "0"),
                "created_at" to u.str("created", "0"),
                "max_connections" to u.str("maxConnections", "1"),
                "allowed_output_formats" to listOf("m3u8", "ts"),
            ),
            "server_info" to serverInfo(call),
        )
    }

    private fun categories(items: List<Map<String, Any?>>) =
        items.map { mapOf("category_id" to it.str("id"), "category_name" to it.str("name"), "parent_id" to 0) }

    private fun liveStream(call: Call, c: Map<String, Any?>, index: Int) = mapOf(
        "num" to index + 1,
        "name" to c.str("name"),
        "stream_type" to "live",
        "stream_id" to c.long("id"),
        "stream_icon" to call.absolute(c.str("icon")),
        "epg_channel_id" to c.str("epgId"),
        "added" to added(c),
        "category_id" to c.str("category"),
        "custom_sid" to "",
        "tv_archive" to 0,
        "direct_source" to "",
        "tv_archive_duration" to 0,
    )

    private fun vodStream(call: Call, m: Map<String, Any?>, index: Int) = mapOf(
        "num" to index + 1,
        "name" to m.str("name"),
        "stream_type" to "movie",
        "stream_id" to m.long("id"),
        "stream_icon" to call.absolute(m.str("poster")),
        "rating" to m.str("rating"),
        "rating_5based" to m.str("rating", "0").toDouble() / 2,
        "added" to added(m),
        "year" to m.str("year"),
        "category_id" to m.str("category"),
        "container_extension" to m.str("extension", "mp4"),
        "custom_sid" to "",
        "direct_source" to "",
    )

    private fun seriesItem(call: Call, s: Map<String, Any?>, index: Int) = mapOf(
        "num" to index + 1,
        "name" to s.str("name"),
        "series_id" to s.long("id"),
        "cover" to call.absolute(s.str("cover")),
        "plot" to s.str("plot"),
        "cast" to s.str("cast"),
        "director" to s.str("director"),
        "genre" to s.str("genre"),
        "releaseDate" to s.str("releaseDate"),
        "last_modified" to added(s),
        "rating" to s.str("rating"),
        "rating_5based" to s.str("rating", "0").toDouble() / 2,
        "backdrop_path" to listOf(call.absolute(s.str("backdrop"))).filter { it.isNotEmpty() },
        "youtube_trailer" to "",
        "episode_run_time" to s.str("episodeRunTime"),
        "category_id" to s.str("category"),
    )

    /** A missing or unknown vod_id gets an empty array, as the real panels answer. */
    private fun vodInfo(call: Call, vodId: String): Response {
        val m = call.data.objs("movies").firstOrNull { it.str("id") == vodId } ?: return json(emptyList<Any>())
        return json(
            mapOf(
                "info" to mapOf(
                    "name" to m.str("name"),
                    "movie_image" to call.absolute(m.str("poster")),
                    "backdrop_path" to listOf(call.absolute(m.str("backdrop"))).filter { it.isNotEmpty() },
                    "plot" to m.str("plot"),
                    "cast" to m.str("cast"),
                    "director" to m.str("director"),
                    "genre" to m.str("genre"),
                    "releasedate" to m.str("releaseDate"),
                    "rating" to m.str("rating"),
                    "duration_secs" to durationSeconds(m.str("duration")),
                    "duration" to m.str("duration"),
                ),
                "movie_data" to mapOf(
                    "stream_id" to m.long("id"),
                    "name" to m.str("name"),
                    "added" to added(m),
                    "category_id" to m.str("category"),
                    "container_extension" to m.str("extension", "mp4"),
                    "custom_sid" to "",
                    "direct_source" to "",
                ),
            ),
        )
    }

    private fun seriesInfo(call: Call, seriesId: String): Response {
        val s = call.data.objs("series").firstOrNull { it.str("id") == seriesId } ?: return json(emptyList<Any>())
        val seasons = s.objs("seasons")
        return json(
            mapOf(
                "seasons" to seasons.map {
                    mapOf(
                        "season_number" to it.long("number"),
                        "name" to it.str("name"),
                        "episode_count" to it.objs("episodes").size,
                        "air_date" to it.str("airDate"),
                        "cover" to call.absolute(s.str("cover")),
                        "overview" to "",
                    )
                },
                "info" to seriesItem(call, s, 0) - "num" - "series_id",
                // Episodes are grouped by season number, each carrying its id under "id".
                "episodes" to seasons.associate { season ->
                    season.str("number") to season.objs("episodes").map { e ->
                        mapOf(
                            "id" to e.str("id"),
                            "episode_num" to e.long("number"),
                            "title" to e.str("title"),
                            "container_extension" to e.str("extension", "mp4"),
                            "info" to mapOf(
                                "plot" to e.str("plot"),
                                "duration" to e.str("duration"),
                                "duration_secs" to durationSeconds(e.str("duration")),
                                "movie_image" to call.absolute(s.str("cover")),
                            ),
                            "custom_sid" to "",
                            "added" to added(s),
                            "season" to season.long("number"),
                            "direct_source" to "",
                        )
                    }
                },
            ),
        )
    }

    /**
     * Each channel's "epg" list repeats from 00:00 UTC today, so the programme on air now and the next
     * ones always exist. Titles and descriptions are base64, as the real panels send them.
     */
    private fun shortEpg(call: Call): Response {
        val streamId = call.request.param("stream_id")
        if (streamId.isEmpty()) return text(400, "stream_id is required")
        val limit = call.request.param("limit").ifEmpty { "4" }.toIntOrNull()?.coerceIn(1, 50)
            ?: return text(400, "limit must be a number")
        val channel = call.data.objs("live").firstOrNull { it.str("id") == streamId }
            ?: return json(mapOf("epg_listings" to emptyList<Any>()))
        val programmes = channel.objs("epg").filter { it.long("minutes") > 0 }
        if (programmes.isEmpty()) return json(mapOf("epg_listings" to emptyList<Any>()))
        val now = now()
        var start = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
        var i = 0
        while (start + programmes[i % programmes.size].long("minutes") * 60 <= now) {
            start += programmes[i % programmes.size].long("minutes") * 60
            i++
        }
        val b64 = Base64.getEncoder()
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
        val listings = (0 until limit).map { n ->
            val p = programmes[(i + n) % programmes.size]
            val stop = start + p.long("minutes") * 60
            mapOf(
                "id" to "${streamId}${start}",
                "epg_id" to channel.str("id"),
                "title" to b64.encodeToString(p.str("title").toByteArray()),
                "lang" to "",
                "start" to fmt.format(java.time.Instant.ofEpochSecond(start)),
                "end" to fmt.format(java.time.Instant.ofEpochSecond(stop)),
                "description" to b64.encodeToString(p.str("description").toByteArray()),
                "channel_id" to channel.str("epgId"),
                "start_timestamp" to start.toString(),
                "stop_timestamp" to stop.toString(),
            ).also { start = stop }
        }
        return json(mapOf("epg_listings" to listings))
    }

    /** /get.php?username=..&password=..&type=m3u_plus&output=ts: live channels, then movies. */
    private fun playlist(call: Call): Response {
        val q = call.request
        val account = account(call, q.param("username"), q.param("password"))
            ?: return text(401, "Invalid username or password")
        if (!account.active) return text(403, "Account ${account.status}")
        val type = q.param("type").ifEmpty { "m3u" }
        if (type != "m3u" && type != "m3u_plus") return text(400, "Unknown type: $type")
        val output = when (q.param("output").ifEmpty { "ts" }) {
            "ts", "mpegts" -> "ts"
            "m3u8", "hls" -> "m3u8"
            else -> return text(400, "Unknown output: ${q.param("output")}")
        }
        val d = call.data
        val liveGroups = d.objs("liveCategories").associate { it.str("id") to it.str("name") }
        val movieGroups = d.objs("movieCategories").associate { it.str("id") to it.str("name") }
        val who = "${q.param("username")}/${q.param("password")}"
        val out = StringBuilder("#EXTM3U\n")
        fun entry(name: String, epgId: String, logo: String, group: String, url: String) {
            out.append("#EXTINF:-1")
            if (type == "m3u_plus") {
                out.append(" tvg-id=\"$epgId\" tvg-name=\"$name\" tvg-logo=\"${call.absolute(logo)}\" group-title=\"$group\"")
            }
            out.append(",").append(name).append('\n').append(url).append('\n')
        }
        d.objs("live").forEach {
            entry(it.str("name"), it.str("epgId"), it.str("icon"), liveGroups[it.str("category")].orEmpty(),
                "${call.base}/live/$who/${it.str("id")}.$output")
        }
        d.objs("movies").forEach {
            entry(it.str("name"), "", it.str("poster"), movieGroups[it.str("category")].orEmpty(),
                "${call.base}/movie/$who/${it.str("id")}.${it.str("extension", "mp4")}")
        }
        return text(200, out.toString(), "audio/x-mpegurl; charset=utf-8")
    }

    /** /live|movie|series/<user>/<pass>/<id>.<ext>, for an active account only. */
    private fun media(call: Call, parts: List<String>): Response {
        // Only the credentials and the account status are checked. max_connections is reported in
        // authInfo but never enforced here, while real panels refuse streams beyond it.
        val account = account(call, parts[1], parts[2]) ?: return text(401, "Invalid username or password")
        if (!account.active) return text(403, "Account ${account.status}")
        val id = parts[3].substringBeforeLast('.')
        val ext = parts[3].substringAfterLast('.', "")
        val d = call.data
        val item: Map<String, Any?>? = when (parts[0]) {
            "live" -> d.objs("live").firstOrNull { it.str("id") == id }
            "movie" -> d.objs("movies").firstOrNull { it.str("id") == id && it.str("extension", "mp4") == ext }
            else -> d.objs("series").flatMap { it.objs("seasons") }.flatMap { it.objs("episodes") }
                .firstOrNull { it.str("id") == id && it.str("extension", "mp4") == ext }
        }
        if (item == null) return text(404, "No such stream")
        val file = File(dataDir, "media/" + item.str("file"))
        if (!file.isFile) return text(404, "Media file missing: ${file.name}")
        if (parts[0] == "live" && ext == "m3u8") {
            // A one-segment HLS playlist whose segment is this channel's MPEG-TS, under the same credentials.
            val seconds = d.long("liveSegmentSeconds", 4)
            // The playlist ends with EXT-X-ENDLIST, so a player treats it as finished after one
            // segment of liveSegmentSeconds (4 by default). A real panel's live HLS playlist has
            // no end tag and keeps adding segments.
            val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                "#EXTINF:$seconds.0,\n$id.ts\n#EXT-X-ENDLIST\n"
            return text(200, playlist, "application/vnd.apple.mpegurl")
        }
        if (parts[0] == "live" && ext != "ts") return text(404, "Unknown live format: $ext")
        // A live .ts here is one fixed file, so the stream ends when the file does, unlike a real
        // panel's live channel, which keeps sending.
        return Response(200, MEDIA_TYPES[ext] ?: "application/octet-stream", Body.FileBody(file))
    }

    private fun added(item: Map<String, Any?>): String =
        LocalDate.parse(item.str("added", "2024-01-01")).atStartOfDay(ZoneOffset.UTC).toEpochSecond().toString()

    /** "HH:mm:ss" to seconds. */
    private fun durationSeconds(hms: String): Long =
        hms.split(':').fold(0L) { acc, part -> acc * 60 + (part.toLongOrNull() ?: 0L) }

    companion object {
        private val MEDIA_KINDS = setOf("live", "movie", "series")
        private val MEDIA_TYPES = mapOf(
            "ts" to "video/mp2t",
            "mp4" to "video/mp4",
            "mkv" to "video/x-matroska",
            "avi" to "video/x-msvideo",
        )

        /** Wall-clock seconds, read the same way the app reads them (System.currentTimeMillis). */
        fun now(): Long = System.currentTimeMillis() / 1000

        /** A file of stubs/data/images, for the panel's logos and posters and the team-logo hosts. */
        fun image(dataDir: File, name: String): Response {
            val file = File(dataDir, "images/$name")
            if (name.contains("..") || !file.isFile) return text(404, "No such image")
            return Response(200, if (name.endsWith(".png")) "image/png" else "image/jpeg", Body.FileBody(file))
        }
    }
}
