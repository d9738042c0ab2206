/*
 * Loads the football fixtures of one day, given as an offset from today in the Asia/Baghdad zone,
 * and turns them into MatchFixture lists. fetchMatchesForDateOffset first asks the 365Scores
 * all-scores endpoint for every MatchLeague at once. Only when that fails does it query, in
 * parallel, the ESPN scoreboard of each league that has an ESPN slug, and merge the results. Both
 * parsers translate team names through one English-to-Arabic table, format kick-off in the Baghdad
 * zone and sort with one shared comparator. fetchMatchBroadcasters reads the channels of a single
 * 365Scores game, and the companion builds labels for a seven-day picker.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.MatchFixture
import com.misano.app.data.model.MatchLeague
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Match schedule engine: 365Scores as the primary source, ESPN scoreboards per league as fallback.
 */
class MatchScheduleClient(
    internal val httpClient: OkHttpClient =
        OutsideHosts.install(IptvNetworkClient.defaultOkHttpClient().newBuilder()).build(),
) {
    /**
     * This one zone drives several things: the day that a dayOffset resolves to, the displayed
     * date and time of each fixture, and the timezoneName sent to 365Scores for a single game.
     * Moving days, displays and requests to another zone means changing it here.
     */
    private val iraqTimeZone: TimeZone = TimeZone.getTimeZone("Asia/Baghdad")

    /**
     * The two sources run in sequence. ESPN is contacted only when 365Scores gives anything other
     * than Success, and a Success with an empty list counts as success.
     */
    suspend fun fetchMatchesForDateOffset(dayOffset: Int): ApiResult<List<MatchFixture>> =
        withContext(Dispatchers.IO) {
            // A blocking call, safe here because the whole body runs on Dispatchers.IO.
            val primary = fetch365ScoresAllLeagues(dayOffset)
            if (primary is ApiResult.Success) return@withContext primary

            // ESPN takes the compact yyyyMMdd form, while 365Scores gets dd/MM/yyyy for the same
            // Baghdad day.
            val dayKey = buildDateParam(dayOffset, "yyyyMMdd")
            try {
                // Each async inherits the IO dispatcher, so every league's blocking request gets
                // its own thread. fetchEspnLeague turns its own exceptions into ApiResult.Error,
                // so one failing league normally becomes an error entry instead of cancelling the
                // rest.
                val results = coroutineScope {
                    MatchLeague.entries
                        .filter { it.espnSlug != null }
                        .map { league ->
                            async { fetchEspnLeague(league, dayKey) }
                        }
                        .awaitAll()
                }

                // Without any successful ESPN league, the 365Scores error is reported.
                if (results.all { it !is ApiResult.Success }) return@withContext primary

                // Failed leagues count as empty lists. Duplicates by fixture id keep their first
                // occurrence before the shared ordering is applied.
                val merged = results
                    .flatMap { (it as? ApiResult.Success)?.data ?: emptyList() }
                    .distinctBy { it.id }
                    .sortedWith(FIXTURE_COMPARATOR)

                // This is a Success even if a few leagues failed, as long as at least one
                // succeeded.
                ApiResult.Success(merged)
            } catch (e: SocketTimeoutException) {
                // Timeouts are reported apart from every other failure. Any other exception, parse
                // errors included, is mapped to NO_INTERNET.
                ApiResult.Error(ApiErrorCode.TIMEOUT, e.message.orEmpty())
            } catch (e: Exception) {
                ApiResult.Error(ApiErrorCode.NO_INTERNET, e.message.orEmpty())
            }
        }

    /**
     * Makes one request for all leagues and one day, and maps HTTP failures, timeouts and other
     * exceptions onto the same ApiResult codes the ESPN path uses.
     */
    private fun fetch365ScoresAllLeagues(dayOffset: Int): ApiResult<List<MatchFixture>> {
        // The same Baghdad date fills both startDate and endDate, so the window is exactly one
        // day.
        val dateStr = buildDateParam(dayOffset, "dd/MM/yyyy")
        // Every MatchLeague entry is requested, ESPN slug or not. The comma-joined ids become the
        // competitions filter.
        val comps = MatchLeague.entries.joinToString(",") { it.scores365Id.toString() }
        val url =
            "https://webws.365scores.com/web/games/allscores/?" +
                "appTypeId=5&langId=27&timezoneName=Asia/Baghdad&userCountryId=64" +
                "&competitions=$comps&startDate=$dateStr&endDate=$dateStr"

        // Browser-like headers, with the 365Scores site as Origin and Referer, go with the JSON
        // Accept header.
        val request = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/126.0.0.0 Mobile Safari/537.36",
            )
            .header("Accept", "application/json")
            .header("Origin", "https://www.365scores.com")
            .header("Referer", "https://www.365scores.com/")
            .get()
            .build()

        // use closes the response on every path, including the early return of an error from
        // inside the lambda.
        return try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx status becomes SERVER_ERROR carrying the numeric code, for
                    // example "HTTP 503".
                    return ApiResult.Error(ApiErrorCode.SERVER_ERROR, "HTTP ${response.code}")
                }
                // A missing body becomes an empty string. The parser turns that into an empty list
                // rather than an exception.
                val body = response.body?.string().orEmpty()
                ApiResult.Success(parse365ScoresGames(body))
            }
        } catch (e: SocketTimeoutException) {
            ApiResult.Error(ApiErrorCode.TIMEOUT, e.message.orEmpty())
        } catch (e: Exception) {
            ApiResult.Error(ApiErrorCode.NO_INTERNET, e.message.orEmpty())
        }
    }

    /**
     * Returns channel names for one fixture, or an empty list on any failure. Callers therefore
     * can't tell "no broadcasters" apart from an error.
     */
    suspend fun fetchMatchBroadcasters(matchId: String): List<String> =
        withContext(Dispatchers.IO) {
            // Fixture ids are built as "<league id>_<game id>", so the text after the first
            // underscore is the game id. An id with no underscore is sent whole. ESPN fixtures
            // ("<league id>_espn<event id>") have no 365Scores game, so nothing is asked for them.
            val matchGameId = matchId.substringAfter("_")
                .takeIf { it.all(Char::isDigit) } ?: return@withContext emptyList()
            // The game endpoint takes the zone id of iraqTimeZone rather than the literal used in
            // the all-scores URL.
            val url =
                "https://webws.365scores.com/web/game/?appTypeId=5&langId=27" +
                    "&timezoneName=${iraqTimeZone.id}&userCountryId=64&gameId=$matchGameId"

            val request = Request.Builder()
                .url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/126.0.0.0 Mobile Safari/537.36",
                )
                .header("Accept", "application/json")
                .header("Origin", "https://www.365scores.com")
                .header("Referer", "https://www.365scores.com/")
                .get()
                .build()

            // Every failure here, whether HTTP, timeout or JSON parsing, collapses to an empty
            // list, so this call never surfaces an ApiResult.
            try {
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext emptyList()
                    parse365SingleGameBroadcasters(response.body?.string().orEmpty())
                }
            } catch (_: SocketTimeoutException) {
                emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }

    /**
     * Collects channel names from the game's tvNetworks and broadcasts arrays. Bare numeric ids
     * are resolved through the root-level tvNetworks table. A LinkedHashSet removes repeated names
     * and keeps first-seen order.
     */
    internal fun parse365SingleGameBroadcasters(rawJson: String): List<String> {
        val trimmed = rawJson.trim()
        // Text that does not begin with an object brace, such as an empty body or an HTML page,
        // yields no channels without attempting a parse.
        if (!trimmed.startsWith("{")) return emptyList()
        val root = JSONObject(rawJson)
        // Lookup table from network id to name. When name is blank, shortName stands in for it.
        val networksById = mutableMapOf<Int, String>()
        root.optJSONArray("tvNetworks")?.let { networksArr ->
            for (i in 0 until networksArr.length()) {
                val obj = networksArr.optJSONObject(i) ?: continue
                val id = obj.optInt("id", -1)
                val name = obj.optString("name", "").trim().ifBlank {
                    obj.optString("shortName", "").trim()
                }
                // Entries with a non-positive or missing id, or with no usable name, are left out
                // of the table.
                if (id > 0 && name.isNotBlank()) networksById[id] = name
            }
        }
        val broadcasters = mutableSetOf<String>()
        // The response may wrap the game in a "game" object. If it doesn't, the root itself is
        // searched.
        val game = root.optJSONObject("game") ?: root
        game.optJSONArray("tvNetworks")?.let { arr ->
            for (i in 0 until arr.length()) {
                // An array item may be a full network object or a bare id. optJSONObject returns
                // null for a number, which sends it to the lookup branch.
                val obj = arr.optJSONObject(i)
                if (obj != null) {
                    val name = obj.optString("name", "").trim().ifBlank {
                        obj.optString("shortName", "").trim()
                    }
                    if (name.isNotBlank()) broadcasters += name
                } else {
                    // An id missing from the table reads as -1 or an unknown key and adds nothing.
                    networksById[arr.optInt(i, -1)]?.let { broadcasters += it }
                }
            }
        }
        // Broadcast entries prefer their own name or shortName and fall back to tvNetworkId in the
        // table.
        game.optJSONArray("broadcasts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim().ifBlank {
                    obj.optString("shortName", "").trim()
                }
                if (name.isNotBlank()) broadcasters += name
                else networksById[obj.optInt("tvNetworkId", -1)]?.let { broadcasters += it }
            }
        }
        // When the game lists nothing usable, every network in the root table is returned instead,
        // in the table's insertion order.
        if (broadcasters.isEmpty() && networksById.isNotEmpty()) {
            broadcasters.addAll(networksById.values)
        }
        return broadcasters.toList()
    }

    /**
     * Turns the all-scores response into fixtures. Games whose competitionId is not a known
     * MatchLeague are skipped, and so are games missing either competitor object or either name.
     * The network table works as in the single-game parser, except that it ignores shortName here.
     */
    internal fun parse365ScoresGames(rawJson: String): List<MatchFixture> {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("{")) return emptyList()
        val root = JSONObject(rawJson)
        val games = root.optJSONArray("games") ?: return emptyList()
        val networksById = mutableMapOf<Int, String>()
        root.optJSONArray("tvNetworks")?.let { networksArr ->
            for (i in 0 until networksArr.length()) {
                val obj = networksArr.optJSONObject(i) ?: continue
                val id = obj.optInt("id", -1)
                val name = obj.optString("name", "").trim()
                if (id > 0 && name.isNotBlank()) networksById[id] = name
            }
        }

        // Capacity is the raw game count, an upper bound since games can be skipped.
        val fixtures = ArrayList<MatchFixture>(games.length())
        for (i in 0 until games.length()) {
            val game = games.optJSONObject(i) ?: continue
            val compId = game.optInt("competitionId", -1)
            val league = MatchLeague.from365ScoresId(compId) ?: continue
            val home = game.optJSONObject("homeCompetitor") ?: continue
            val away = game.optJSONObject("awayCompetitor") ?: continue
            val homeRawName = home.optString("name", "").trim()
            val awayRawName = away.optString("name", "").trim()
            if (homeRawName.isBlank() || awayRawName.isBlank()) continue

            val homeId = home.optInt("id", 0)
            val awayId = away.optInt("id", 0)
            // A missing or non-positive imageVersion becomes 1, so the logo URL always carries a
            // version of at least v1.
            val homeImgVer = home.optInt("imageVersion", 1).coerceAtLeast(1)
            val awayImgVer = away.optInt("imageVersion", 1).coerceAtLeast(1)
            // A competitor with no positive id gets an empty logo URL instead of a link to an
            // unknown image.
            val logoHome = if (homeId > 0) build365LogoUrl(homeId, homeImgVer) else ""
            val logoAway = if (awayId > 0) build365LogoUrl(awayId, awayImgVer) else ""

            // Only statusGroup 3 counts as live and 4 as finished. The default 2 leaves a game
            // neither, so it falls through to the text checks below.
            val statusGroup = game.optInt("statusGroup", 2)
            val statusTextRaw = game.optString("statusText", "").trim()
            val km = game.optString("shortStatusText", "").trim()
            val gameTimeDisplay = game.optString("gameTimeDisplay", "").trim()
            val gameTimeNum = game.optDouble("gameTime", -1.0)
            val addedTime = game.optInt("addedTime", 0)
            val isLive = statusGroup == 3
            val isFin = statusGroup == 4
            val homeScoreNum = home.optDouble("score", -1.0)
            val awayScoreNum = away.optDouble("score", -1.0)
            // Scores appear only for live or finished games with a non-negative score. A value of
            // 2.0 becomes "2"; the -1 default gives null.
            val homeScore = if ((isLive || isFin) && homeScoreNum >= 0) homeScoreNum.toInt().toString() else null
            val awayScore = if ((isLive || isFin) && awayScoreNum >= 0) awayScoreNum.toInt().toString() else null

            val kickOffIso = game.optString("startTime", "")
            val (dateStr, timeStr) = formatIsoToIraqTime(kickOffIso)

            // Order matters: the live and finished flags win over any postponed or cancelled
            // wording in statusText. Only games that are neither get the substring checks, and
            // anything unmatched gets the not-started label.
            val statusDisplay =
                when {
                    isLive -> formatLiveMinuteText(statusTextRaw, km, gameTimeDisplay, gameTimeNum, addedTime)
                    isFin -> statusTextRaw.ifBlank { "انتهت" }
                    statusTextRaw.contains("تأجل", true) || statusTextRaw.contains("مؤجل", true) -> "مؤجلة"
                    statusTextRaw.contains("ألغ", true) || statusTextRaw.contains("ملغ", true) -> "ملغاة"
                    else -> "لم تبدأ"
                }

            // Same name-or-id resolution as in parse365SingleGameBroadcasters, gathered per game
            // into an insertion-ordered set.
            val broadcasters = mutableSetOf<String>()
            game.optJSONArray("tvNetworks")?.let { arr ->
                for (j in 0 until arr.length()) {
                    val obj = arr.optJSONObject(j)
                    if (obj != null) {
                        val name = obj.optString("name", "").trim()
                            .ifBlank { obj.optString("shortName", "").trim() }
                        if (name.isNotBlank()) broadcasters += name
                    } else {
                        networksById[arr.optInt(j, -1)]?.let { broadcasters += it }
                    }
                }
            }
            game.optJSONArray("broadcasts")?.let { arr ->
                for (j in 0 until arr.length()) {
                    val obj = arr.optJSONObject(j) ?: continue
                    val name = obj.optString("name", "").trim()
                        .ifBlank { obj.optString("shortName", "").trim() }
                    if (name.isNotBlank()) broadcasters += name
                    else networksById[obj.optInt("tvNetworkId", -1)]?.let { broadcasters += it }
                }
            }

            // The id takes the form "<league id>_<game id>", for example "7_4123456".
            // fetchMatchBroadcasters relies on that shape. When the game has no id, the array
            // index i is used.
            fixtures.add(
                MatchFixture(
                    id = "${league.id}_${game.optLong("id", i.toLong())}",
                    leagueId = league.id,
                    leagueName = league.arabicName,
                    homeTeam = translateTeamNameToArabic(homeRawName),
                    awayTeam = translateTeamNameToArabic(awayRawName),
                    homeLogoUrl = logoHome,
                    awayLogoUrl = logoAway,
                    homeScore = homeScore,
                    awayScore = awayScore,
                    kickOffIso = kickOffIso,
                    formattedDate = dateStr,
                    formattedTime = timeStr,
                    statusText = statusDisplay,
                    isLive = isLive,
                    isFinished = isFin,
                    broadcastChannels = broadcasters.toList(),
                ),
            )
        }

        // Duplicate ids keep their first game before the shared sort.
        return fixtures.distinctBy { it.id }.sortedWith(FIXTURE_COMPARATOR)
    }

    /**
     * Picks the live clock label by falling through in priority order: halftime markers, then a
     * gameTimeDisplay with digits, then the numeric gameTime plus addedTime, then a
     * shortStatusText with digits, then the raw status text, then a generic live label.
     */
    private fun formatLiveMinuteText(
        rawStatusText: String,
        shortStatus: String,
        gameTimeDisplay: String,
        gameTimeNum: Double,
        addedTime: Int,
    ): String {
        // Locale.US lowercasing keeps the English halftime checks independent of the device
        // locale.
        val lowerStatus = rawStatusText.lowercase(Locale.US)
        val lowerKm = shortStatus.lowercase(Locale.US)
        val lowerTimeDisplay = gameTimeDisplay.lowercase(Locale.US)
        if (rawStatusText.contains("بين الشوطين") ||
            rawStatusText.contains("استراحة") ||
            lowerStatus.contains("halftime") ||
            lowerStatus.contains("half time") ||
            lowerKm == "ht" ||
            lowerTimeDisplay == "ht"
        ) {
            return "بين الشوطين HT"
        }
        // Spaces are removed and a trailing apostrophe is added only when missing. For example "45
        // +2" becomes "45+2'" and "67'" is kept as is.
        if (gameTimeDisplay.isNotBlank() && gameTimeDisplay.any { it.isDigit() }) {
            val cleanedTime = gameTimeDisplay.replace(" ", "")
            return if (cleanedTime.endsWith("'")) cleanedTime else "$cleanedTime'"
        }
        // The default -1.0 and a zero clock both skip this branch. Example: gameTime 90.0 with
        // addedTime 3 gives "90+3'", and with addedTime 0 gives "90'".
        if (gameTimeNum >= 1.0) {
            val baseMin = gameTimeNum.toInt()
            return if (addedTime > 0) "$baseMin+$addedTime'" else "$baseMin'"
        }
        if (shortStatus.isNotBlank() && shortStatus.any { it.isDigit() }) {
            val cleanedKm = shortStatus.replace(" ", "")
            return if (cleanedKm.endsWith("'")) cleanedKm else "$cleanedKm'"
        }
        return rawStatusText.ifBlank { "مباشر" }
    }

    /**
     * The competitor id and imageVersion fill the path. The d_ transformation names a default
     * image for competitors that have none.
     */
    private fun build365LogoUrl(competitorId: Int, imageVersion: Int): String =
        "https://imagecache.365scores.com/image/upload/f_png,w_80,h_80,c_limit,q_auto:eco,dpr_2," +
            "d_Competitors:default1.png/v$imageVersion/Competitors/$competitorId"

    /**
     * Fetches one league's ESPN scoreboard and parses it, mapping failures onto the same ApiResult
     * codes as the 365Scores request. dateParam is expected in yyyyMMdd.
     */
    internal fun fetchEspnLeague(
        league: MatchLeague,
        dateParam: String,
    ): ApiResult<List<MatchFixture>> {
        // A league without an ESPN slug yields an empty Success rather than an error, so it never
        // makes the fallback look failed.
        val slug = league.espnSlug ?: return ApiResult.Success(emptyList())
        val url = "https://site.api.espn.com/apis/site/v2/sports/soccer/$slug/scoreboard?dates=$dateParam"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "MISANO/1.0 (Android; IPTV Player)")
            .header("Accept", "application/json")
            .get()
            .build()

        return try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return ApiResult.Error(ApiErrorCode.SERVER_ERROR, "HTTP ${response.code}")
                }
                val body = response.body?.string().orEmpty()
                ApiResult.Success(parseEspnScoreboard(body, league))
            }
        } catch (e: SocketTimeoutException) {
            ApiResult.Error(ApiErrorCode.TIMEOUT, e.message.orEmpty())
        } catch (e: Exception) {
            ApiResult.Error(ApiErrorCode.NO_INTERNET, e.message.orEmpty())
        }
    }

    /**
     * Turns an ESPN scoreboard into fixtures for the given league. When no league is passed it
     * defaults to PREMIER_LEAGUE. Unlike the 365Scores parser it does not drop duplicate ids; the
     * merge in fetchMatchesForDateOffset does that.
     */
    internal fun parseEspnScoreboard(
        rawJson: String,
        league: MatchLeague = MatchLeague.PREMIER_LEAGUE,
    ): List<MatchFixture> {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("{")) return emptyList()
        val root = JSONObject(rawJson)
        val events = root.optJSONArray("events") ?: return emptyList()
        val fixtures = ArrayList<MatchFixture>(events.length())

        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            // The array index stands in when the event has no id. The "espn" mark keeps ESPN
            // event ids from being taken for 365Scores game ids.
            val eventId = "${league.id}_espn${event.optString("id", "$i")}"
            val dateIso = event.optString("date", "")
            // Only the first competition of each event is read; events without one are skipped.
            val competition = event.optJSONArray("competitions")?.optJSONObject(0) ?: continue
            val competitors = competition.optJSONArray("competitors") ?: continue
            if (competitors.length() < 2) continue

            // A competitor marked "home" becomes home. Every other competitor overwrites awayComp,
            // so with more than two entries the last non-home one wins.
            var homeComp: JSONObject? = null
            var awayComp: JSONObject? = null
            for (c in 0 until competitors.length()) {
                val team = competitors.optJSONObject(c) ?: continue
                if (team.optString("homeAway") == "home") homeComp = team
                else awayComp = team
            }
            // Without a homeAway mark the first two array positions are used as home and away.
            val home = homeComp ?: competitors.optJSONObject(0) ?: continue
            val away = awayComp ?: competitors.optJSONObject(1) ?: continue

            val homeRaw = home.optJSONObject("team")?.optString("displayName", "").orEmpty()
            val awayRaw = away.optJSONObject("team")?.optString("displayName", "").orEmpty()
            if (homeRaw.isBlank() || awayRaw.isBlank()) continue
            val homeNameAr = translateTeamNameToArabic(homeRaw)
            val awayNameAr = translateTeamNameToArabic(awayRaw)
            val logoHome = home.optJSONObject("team")?.optString("logo", "").orEmpty()
            val logoAway = away.optJSONObject("team")?.optString("logo", "").orEmpty()

            val status = event.optJSONObject("status")
            val statusType = status?.optJSONObject("type")
            // A missing status reads as "pre", so the fixture is neither live nor finished and
            // shows as not started.
            val state = statusType?.optString("state", "pre").orEmpty()
            val shortDetail = statusType?.optString("shortDetail", "").orEmpty()
            val isLive = state.equals("in", ignoreCase = true)
            val isFinished = state.equals("post", ignoreCase = true)
            val displayClock = status?.optString("displayClock", "").orEmpty()
            val statusDisplay = translateMatchStatus(isLive, isFinished, displayClock, shortDetail)

            // ESPN scores are kept as the strings it sends, and only for live or finished matches.
            // A blank score becomes null.
            val homeScore = if (isLive || isFinished) {
                home.optString("score", "").takeIf { it.isNotBlank() }
            } else null
            val awayScore = if (isLive || isFinished) {
                away.optString("score", "").takeIf { it.isNotBlank() }
            } else null

            val (dateStr, timeStr) = formatIsoToIraqTime(dateIso)

            // Channels come from every broadcasts[].names entry and every
            // geoBroadcasts[].media.shortName, and the set drops repeats.
            val broadcasts = mutableSetOf<String>()
            competition.optJSONArray("broadcasts")?.let { arr ->
                for (b in 0 until arr.length()) {
                    val entry = arr.optJSONObject(b) ?: continue
                    val names = entry.optJSONArray("names") ?: continue
                    for (n in 0 until names.length()) {
                        val name = names.optString(n, "").trim()
                        if (name.isNotBlank()) broadcasts += name
                    }
                }
            }
            competition.optJSONArray("geoBroadcasts")?.let { arr ->
                for (b in 0 until arr.length()) {
                    val geo = arr.optJSONObject(b) ?: continue
                    val media = geo.optJSONObject("media")
                    val name = media?.optString("shortName", "")?.trim().orEmpty()
                    if (name.isNotBlank()) broadcasts += name
                }
            }

            fixtures.add(
                MatchFixture(
                    id = eventId,
                    leagueId = league.id,
                    leagueName = league.arabicName,
                    homeTeam = homeNameAr,
                    awayTeam = awayNameAr,
                    homeLogoUrl = logoHome,
                    awayLogoUrl = logoAway,
                    homeScore = homeScore,
                    awayScore = awayScore,
                    kickOffIso = dateIso,
                    formattedDate = dateStr,
                    formattedTime = timeStr,
                    statusText = statusDisplay,
                    isLive = isLive,
                    isFinished = isFinished,
                    broadcastChannels = broadcasts.toList(),
                ),
            )
        }

        // Sorted here as well, so a single league's list is ordered even when it is used on its
        // own.
        return fixtures.sortedWith(FIXTURE_COMPARATOR)
    }

    /**
     * The shortDetail text checks come before the live and finished flags, so halftime, postponed
     * and cancelled wording wins whatever the state says.
     */
    private fun translateMatchStatus(
        isLive: Boolean,
        isFinished: Boolean,
        displayClock: String,
        shortDetail: String,
    ): String =
        when {
            // Matching is by substring on Locale.US-lowercased text, so "ht" matches anywhere
            // inside the detail, not only as a whole word.
            shortDetail.lowercase(Locale.US).contains("ht") ||
                shortDetail.lowercase(Locale.US).contains("halftime") -> "بين الشوطين HT"
            shortDetail.lowercase(Locale.US).contains("postponed") -> "مؤجلة"
            shortDetail.lowercase(Locale.US).contains("canceled") ||
                shortDetail.lowercase(Locale.US).contains("cancelled") -> "ملغاة"
            isLive -> {
                // Only the part before the first colon is kept. "67:00" becomes "67'", while a
                // clock with no colon, like "45+2'", passes through unchanged.
                val clock = displayClock.trim().substringBefore(":")
                when {
                    clock.any { it.isDigit() } -> if (clock.endsWith("'")) clock else "$clock'"
                    // With no digits in the clock, a detail that contains digits is shown as it
                    // is. Otherwise the generic live label is used.
                    shortDetail.any { it.isDigit() } -> shortDetail.trim()
                    else -> "مباشر"
                }
            }
            isFinished -> "انتهت"
            else -> "لم تبدأ"
        }

    /**
     * Adds dayOffset days to the current moment in Baghdad and formats the result with the given
     * pattern, also in Baghdad time. The calendar day therefore follows Baghdad, not the device
     * zone.
     */
    private fun buildDateParam(dayOffset: Int, pattern: String): String {
        val cal = Calendar.getInstance(iraqTimeZone).apply {
            add(Calendar.DAY_OF_YEAR, dayOffset)
        }
        // Locale.US keeps the digits ASCII, which the query parameters need.
        return SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = iraqTimeZone
        }.format(cal.time)
    }

    /**
     * Returns the kick-off as an Arabic weekday, day and month plus an Arabic 12-hour time, both
     * in Baghdad time. Each pattern is tried in turn until one parses.
     */
    internal fun formatIsoToIraqTime(iso: String): Pair<String, String> {
        // The first pattern covers full timestamps with seconds and any offset, including Z. The
        // other two cover ESPN-style minute-only and second-precision UTC strings ending in a
        // literal Z.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
        )
        for (pattern in formats) {
            try {
                val parser = SimpleDateFormat(pattern, Locale.US)
                // A literal 'Z' in the pattern carries no offset, so the parser is set to UTC.
                // Without this the instant would be read in the device zone.
                if (pattern.endsWith("'Z'")) parser.timeZone = TimeZone.getTimeZone("UTC")
                // A pattern that doesn't fit throws ParseException, which the catch turns into
                // trying the next pattern.
                val date = parser.parse(iso) ?: continue
                val dateOut = SimpleDateFormat("EEEE dd MMM", Locale("ar")).apply {
                    timeZone = iraqTimeZone
                }.format(date)
                val timeOut = SimpleDateFormat("hh:mm a", Locale("ar")).apply {
                    timeZone = iraqTimeZone
                }.format(date)
                return dateOut to timeOut
            } catch (_: Exception) {
                continue
            }
        }
        // If no pattern parses, the first ten characters, normally the yyyy-MM-dd part, stand in
        // for the date and the time shows "--:--". An empty input gives an empty date.
        return iso.take(10) to "--:--"
    }

    /**
     * Maps an English team name to Arabic in three steps: a name already containing Arabic letters
     * is returned trimmed, then an exact key lookup is tried, then a case-insensitive search
     * returns the first key contained in the name.
     */
    internal fun translateTeamNameToArabic(rawName: String): String {
        val clean = rawName.trim()
        // 0x0600..0x06FF is the Unicode Arabic block. Any one such character counts as already
        // translated.
        if (clean.any { it.code in 0x0600..0x06FF }) return clean
        ARABIC_TEAM_MAP[clean]?.let { return it }
        val lower = clean.lowercase(Locale.US)
        // mapOf keeps declaration order, so the first matching key wins. Example: "Manchester
        // United FC" passes "Manchester City" and matches "Manchester United". A name matching no
        // key is returned trimmed, as it came.
        return ARABIC_TEAM_MAP.entries.firstOrNull { (k, _) ->
            val kl = k.lowercase(Locale.US)
            lower == kl || lower.contains(kl)
        }?.value ?: clean
    }

    companion object {
        /**
         * League priority comes first, then live matches before others, then unfinished before
         * finished, then kick-off in plain string order of the ISO text. String order follows time
         * only when the strings share one format and offset.
         */
        private val FIXTURE_COMPARATOR: Comparator<MatchFixture> =
            compareBy<MatchFixture> { MatchLeague.priorityForId(it.leagueId) }
                .thenByDescending { it.isLive }
                .thenBy { it.isFinished }
                .thenBy { it.kickOffIso }

        /**
         * Keys include accented and hyphenated spellings, because the exact lookup is
         * case-sensitive and the substring search only ignores case, not accents or hyphens.
         */
        private val ARABIC_TEAM_MAP =
            mapOf(
                "Real Madrid" to "ريال مدريد",
                "Barcelona" to "برشلونة",
                "Atletico Madrid" to "أتلتيكو مدريد",
                "Atlético Madrid" to "أتلتيكو مدريد",
                "Sevilla" to "إشبيلية",
                "Valencia" to "فالنسيا",
                "Villarreal" to "فياريال",
                "Real Sociedad" to "ريال سوسيداد",
                "Real Betis" to "ريال بيتيس",
                "Athletic Club" to "أتلتيك بيلباو",
                "Girona" to "جيرونا",
                "Liverpool" to "ليفربول",
                "Arsenal" to "أرسنال",
                "Manchester City" to "مانشستر سيتي",
                "Manchester United" to "مانشستر يونايتد",
                "Chelsea" to "تشيلسي",
                "Tottenham Hotspur" to "توتنهام",
                "Newcastle United" to "نيوكاسل",
                "Aston Villa" to "أستون فيلا",
                "Inter Milan" to "إنتر ميلان",
                "Internazionale" to "إنتر ميلان",
                "AC Milan" to "ميلان",
                "Juventus" to "يوفنتوس",
                "Napoli" to "نابولي",
                "AS Roma" to "روما",
                "Lazio" to "لاتسيو",
                "Atalanta" to "أتالانتا",
                "Bayern Munich" to "بايرن ميونخ",
                "Borussia Dortmund" to "بوروسيا دورتموند",
                "Bayer Leverkusen" to "باير ليفركوزن",
                "RB Leipzig" to "لايبزيغ",
                "Eintracht Frankfurt" to "آينتراخت فرانكفورت",
                "Paris Saint-Germain" to "باريس سان جيرمان",
                "Marseille" to "مارسيليا",
                "Lyon" to "ليون",
                "Monaco" to "موناكو",
                "Lille" to "ليل",
                "Galatasaray" to "غلطة سراي",
                "Fenerbahce" to "فنربخشة",
                "Fenerbahçe" to "فنربخشة",
                "Besiktas" to "بشكتاش",
                "Beşiktaş" to "بشكتاش",
                "Trabzonspor" to "طرابزون سبور",
                "Al Hilal" to "الهلال",
                "Al-Hilal" to "الهلال",
                "Al Nassr" to "النصر",
                "Al-Nassr" to "النصر",
                "Al Ittihad" to "الاتحاد",
                "Al-Ittihad" to "الاتحاد",
                "Al Ahli" to "الأهلي",
                "Al-Ahli" to "الأهلي",
                "Al Shabab" to "الشباب",
                "Al-Shabab" to "الشباب",
                "Abha" to "أبها",
                "Al Kholood" to "الخلود",
                "Al-Kholood" to "الخلود",
                "Al Ettifaq" to "الاتفاق",
                "Al-Ettifaq" to "الاتفاق",
                "Al Taawoun" to "التعاون",
                "Al-Taawoun" to "التعاون",
                "Al Fateh" to "الفتح",
                "Al-Fateh" to "الفتح",
                "Al Qadsiah" to "القادسية",
                "Al-Qadsiah" to "القادسية",
                "Damac" to "ضمك",
                "Al Riyadh" to "الرياض",
                "Al-Riyadh" to "الرياض",
                "Al Fayha" to "الفيحاء",
                "Al-Fayha" to "الفيحاء",
                "Al Khaleej" to "الخليج",
                "Al-Khaleej" to "الخليج",
                "Al-Shorta" to "الشرطة",
                "Al-Quwa Al-Jawiya" to "القوة الجوية",
                "Al-Zawraa" to "الزوراء",
                "Al-Sadd" to "السد",
                "Al-Duhail" to "الدحيل",
                "Al-Rayyan" to "الريان",
            )

        /**
         * Builds seven chips paired with their day offsets, from -1 to 5. The first three use the
         * given labels and the rest show the weekday name of that Baghdad day.
         */
        fun buildWeekDayChips(
            yesterdayLabel: String,
            todayLabel: String,
            tomorrowLabel: String,
            isArabic: Boolean,
        ): List<Pair<Int, String>> {
            // The weekday name is in Arabic or English depending on isArabic; the offsets stay the
            // same either way.
            val fmtLocale = if (isArabic) Locale("ar") else Locale.ENGLISH
            val dayFmt =
                SimpleDateFormat("EEEE", fmtLocale).apply {
                    timeZone = IRAQ_TZ
                }
            return (-1..5).map { offset ->
                val label =
                    when (offset) {
                        -1 -> yesterdayLabel
                        0 -> todayLabel
                        1 -> tomorrowLabel
                        else -> {
                            // A fresh Baghdad calendar is shifted for each offset, so the weekday
                            // matches the day buildDateParam will request for the same offset.
                            Calendar.getInstance(IRAQ_TZ).apply {
                                add(Calendar.DAY_OF_YEAR, offset)
                            }.let { cal -> dayFmt.format(cal.time) }
                        }
                    }
                offset to label
            }
        }

        /**
         * Same zone as iraqTimeZone, kept on the companion so buildWeekDayChips can run without an
         * instance.
         */
        private val IRAQ_TZ: TimeZone = TimeZone.getTimeZone("Asia/Baghdad")
    }
}
