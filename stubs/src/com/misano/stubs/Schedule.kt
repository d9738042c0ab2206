/*
 * Stands in for the match-schedule services: 365Scores (webws.365scores.com: /web/games/allscores/
 * and /web/game/), the ESPN soccer scoreboards (site.api.espn.com/apis/site/v2/sports/soccer/<slug>/
 * scoreboard) and the team-logo hosts (imagecache.365scores.com, a.espncdn.com). Answers come from
 * stubs/data/fixtures.json: each fixture's kick-off is a day offset from today and a time (or minutes
 * from now), and its status (not started, live with its minute, half time, finished) follows from the
 * clock. "scoresServiceDown": true makes 365Scores answer 503, so that the app falls back to ESPN.
 */
package com.misano.stubs

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Answers schedule requests from fixtures.json, which is read again on every call. handle gives
 * the logo hosts one shared image, sends the ESPN host to espn and every other host to scores365.
 * Both build their bodies from games, which turns each fixture into a kick-off instant and a state
 * worked out from the clock. The two formats draw on the same fixtures and tvNetworks table but
 * shape them differently: 365Scores gets network ids in each game plus a root table of names,
 * while ESPN gets the names filled in beside each game's extra broadcast labels.
 */
internal class Schedule(private val dataDir: File) {

    /** A fixture as computed for now: kick-off instant, and state "pre", "in" (live), "ht" or "post". */
    private class Game(val f: Map<String, Any?>, val kickOff: Instant, val state: String, val minute: Int, val added: Int)

    fun handle(request: Request): Response {
        if (request.host == "imagecache.365scores.com" || request.host == "a.espncdn.com") {
            // Per-team images are not kept: every competitor gets the default crest, as 365Scores does
            // with its d_Competitors:default1.png fallback.
            return Panel.image(dataDir, "team.png")
        }
        val data = Json.read(File(dataDir, "fixtures.json"))
        return if (request.host == "site.api.espn.com") espn(data, request) else scores365(data, request)
    }

    private fun scores365(data: Map<String, Any?>, request: Request): Response {
        if (data.bool("scoresServiceDown")) return text(503, "Service Unavailable")
        val zone = zone(request.param("timezoneName").ifEmpty { "UTC" }) ?: return text(400, "Bad timezoneName")
        return when (request.path) {
            "/web/games/allscores/", "/web/games/allscores" -> {
                val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy")
                val from = runCatching { LocalDate.parse(request.param("startDate"), fmt) }.getOrNull()
                val to = runCatching { LocalDate.parse(request.param("endDate").ifEmpty { request.param("startDate") }, fmt) }.getOrNull()
                if (from == null || to == null) return text(400, "startDate and endDate are dd/MM/yyyy")
                val wanted = request.param("competitions").split(',').filter { it.isNotBlank() }.map { it.trim() }
                val games = games(data).filter { g ->
                    val day = g.kickOff.atZone(zone).toLocalDate()
                    !day.isBefore(from) && !day.isAfter(to) &&
                        (wanted.isEmpty() || g.f.str("competitionId") in wanted)
                }
                json(
                    mapOf(
                        "lastUpdateId" to Panel.now(),
                        "competitions" to data.objs("competitions").filter { c -> games.any { it.f.str("competitionId") == c.str("id") } }
                            .map { mapOf("id" to it.long("id"), "name" to it.str("name")) },
                        "games" to games.map { game365(it, zone) },
                        "tvNetworks" to networksOf(data, games),
                    ),
                )
            }
            "/web/game/", "/web/game" -> {
                val id = request.param("gameId").ifEmpty { return text(400, "gameId is required") }
                val game = games(data).firstOrNull { it.f.str("id") == id } ?: return text(404, "No such game")
                json(mapOf("game" to game365(game, zone), "tvNetworks" to networksOf(data, listOf(game))))
            }
            else -> text(404, "Not found")
        }
    }

    /** One 365Scores game object: its TV networks as ids into the root table, extra labels in broadcasts. */
    private fun game365(g: Game, zone: ZoneId): Map<String, Any?> {
        val finishedOrLive = g.state != "pre"
        fun competitor(side: String, index: Int): Map<String, Any?> {
            val team = obj(g.f[side])
            return mapOf(
                "id" to team.long("id"),
                "name" to team.str("name"),
                "imageVersion" to team.long("imageVersion", 1),
                "score" to if (finishedOrLive) (g.f.list("score").getOrNull(index) as? Number ?: 0) else -1,
            )
        }
        return mapOf(
            "id" to g.f.long("id"),
            "competitionId" to g.f.long("competitionId"),
            "statusGroup" to when (g.state) { "in", "ht" -> 3; "post" -> 4; else -> 2 },
            "statusText" to when (g.state) {
                "ht" -> "استراحة"
                "post" -> "انتهت"
                "postponed" -> "تأجلت"
                "cancelled" -> "ألغيت"
                "in" -> "مباشر"
                else -> "لم تبدأ"
            },
            "shortStatusText" to if (g.state == "ht") "HT" else "",
            "gameTimeDisplay" to if (g.state != "in") "" else if (g.added > 0) "${g.minute}+${g.added}'" else "${g.minute}'",
            "gameTime" to if (g.state == "in") g.minute.toDouble() else -1.0,
            "addedTime" to g.added,
            "startTime" to DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(g.kickOff.atZone(zone).toOffsetDateTime()),
            "homeCompetitor" to competitor("home", 0),
            "awayCompetitor" to competitor("away", 1),
            "tvNetworks" to g.f.list("tvNetworks"),
            "broadcasts" to g.f.list("broadcasts").map { mapOf("name" to it.toString()) },
        )
    }

    private fun networksOf(data: Map<String, Any?>, games: List<Game>): List<Map<String, Any?>> {
        val used = games.flatMap { it.f.list("tvNetworks") }.map { it.toString() }.toSet()
        return data.objs("tvNetworks").filter { it.str("id") in used }
            .map { mapOf("id" to it.long("id"), "name" to it.str("name")) }
    }

    /** /apis/site/v2/sports/soccer/<slug>/scoreboard?dates=yyyyMMdd, the day read in "espnTimezone". */
    private fun espn(data: Map<String, Any?>, request: Request): Response {
        val match = Regex("/apis/site/v2/sports/soccer/([^/]+)/scoreboard/?").matchEntire(request.path)
            ?: return text(404, "Not found")
        val competition = data.objs("competitions").firstOrNull { it.str("espnSlug") == match.groupValues[1] }
            ?: return json(mapOf("code" to 400, "message" to "Failed to get league"), 400)
        val zone = zone(data.str("espnTimezone", "America/New_York"))!!
        val day = request.param("dates").ifEmpty { null }?.let {
            runCatching { LocalDate.parse(it, DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
                ?: return text(400, "dates is yyyyMMdd")
        } ?: LocalDate.now(zone)
        val names = data.objs("tvNetworks").associate { it.str("id") to it.str("name") }
        val events = games(data).filter {
            it.f.str("competitionId") == competition.str("id") && it.kickOff.atZone(zone).toLocalDate() == day
        }.map { g ->
            val labels = g.f.list("tvNetworks").mapNotNull { names[it.toString()] } + g.f.list("broadcasts").map { it.toString() }
            fun competitor(side: String, index: Int): Map<String, Any?> {
                val team = obj(g.f[side])
                return mapOf(
                    "homeAway" to side,
                    "score" to if (g.state == "pre") "0" else (g.f.list("score").getOrNull(index) ?: 0).toString(),
                    "team" to mapOf(
                        "id" to team.str("id"),
                        "displayName" to team.str("name"),
                        "logo" to "https://a.espncdn.com/i/teamlogos/soccer/500/${team.str("id")}.png",
                    ),
                )
            }
            mapOf(
                "id" to g.f.str("id"),
                "date" to DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC).format(g.kickOff),
                "name" to "${obj(g.f["away"]).str("name")} at ${obj(g.f["home"]).str("name")}",
                "status" to mapOf(
                    "displayClock" to if (g.state == "in") "${g.minute}'" else "0'",
                    "type" to mapOf(
                        "state" to when (g.state) { "in", "ht" -> "in"; "post" -> "post"; else -> "pre" },
                        "shortDetail" to when (g.state) {
                            "in" -> "${g.minute}'"
                            "ht" -> "HT"
                            "post" -> "FT"
                            "postponed" -> "Postponed"
                            "cancelled" -> "Canceled"
                            else -> DateTimeFormatter.ofPattern("M/d - h:mm a").withZone(zone).format(g.kickOff)
                        },
                    ),
                ),
                "competitions" to listOf(
                    mapOf(
                        "competitors" to listOf(competitor("home", 0), competitor("away", 1)),
                        "broadcasts" to listOf(mapOf("market" to "national", "names" to labels)),
                        "geoBroadcasts" to labels.map { mapOf("type" to mapOf("shortName" to "TV"), "media" to mapOf("shortName" to it)) },
                    ),
                ),
            )
        }
        return json(
            mapOf(
                "leagues" to listOf(mapOf("id" to competition.str("id"), "name" to competition.str("name"), "slug" to competition.str("espnSlug"))),
                "day" to mapOf("date" to day.toString()),
                "events" to events,
            ),
        )
    }

    /**
     * Kick-off = today (in "timezone") + "day", at "time"; or now + "minutesFromNow". The state
     * follows from the clock: 45 minutes, a 15-minute break, 45 minutes and up to 5 added.
     */
    private fun games(data: Map<String, Any?>): List<Game> {
        val zone = zone(data.str("timezone", "Asia/Baghdad"))!!
        val now = Instant.ofEpochSecond(Panel.now())
        return data.objs("fixtures").map { f ->
            val kickOff = if (f.containsKey("minutesFromNow")) {
                now.plusSeconds(f.long("minutesFromNow") * 60).let { Instant.ofEpochSecond(it.epochSecond / 60 * 60) }
            } else {
                LocalDate.now(zone).plusDays(f.long("day")).atTime(LocalTime.parse(f.str("time"))).atZone(zone).toInstant()
            }
            val elapsed = ((now.epochSecond - kickOff.epochSecond) / 60).toInt()
            val fixed = f.str("status")
            when {
                fixed == "postponed" || fixed == "cancelled" -> Game(f, kickOff, fixed, 0, 0)
                elapsed < 0 -> Game(f, kickOff, "pre", 0, 0)
                elapsed < 45 -> Game(f, kickOff, "in", elapsed + 1, 0)
                elapsed < 60 -> Game(f, kickOff, "ht", 45, 0)
                elapsed < 110 -> (elapsed - 15 + 1).let { m -> Game(f, kickOff, "in", minOf(m, 90), maxOf(0, m - 90)) }
                else -> Game(f, kickOff, "post", 90, 0)
            }
        }
    }

    private fun zone(id: String): ZoneId? = runCatching { ZoneId.of(id) }.getOrNull()

    companion object {
        val HOSTS = setOf("webws.365scores.com", "site.api.espn.com", "imagecache.365scores.com", "a.espncdn.com")
    }
}
