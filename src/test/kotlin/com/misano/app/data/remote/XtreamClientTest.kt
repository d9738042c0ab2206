package com.misano.app.data.remote

import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.EpgProgram
import com.misano.app.data.model.LiveStreamFormat
import com.misano.stubs.StandIns
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The IPTV panel as IptvNetworkClient reads it: probe, login, catalogue, short EPG and M3U playlist. */
@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    /**
     * Started in start and closed in stop, so each test gets its own port and url must not be read
     * before start runs.
     */
    private lateinit var standIns: StandIns
    private val client = IptvNetworkClient()
    /**
     * A getter rather than a stored value, because standIns is only assigned in start, after the
     * property initialisers have run.
     */
    private val url get() = standIns.url

    @Before
    fun start() {
        standIns = StandIns().start()
    }

    @After
    fun stop() = standIns.close()

    /**
     * Unwraps a success; any other result fails the test with that result's toString as the
     * message.
     */
    private fun <T> ok(result: ApiResult<T>): T = (result as? ApiResult.Success)?.data ?: error(result.toString())

    /**
     * A hard cast: if the call unexpectedly succeeds, this throws ClassCastException, so the test
     * cannot pass without an error code.
     */
    private fun errorOf(result: ApiResult<*>): ApiErrorCode = (result as ApiResult.Error).code

    private fun login(): AccountSession = runBlocking { ok(client.authenticateXtream(url, "demo", "demo123")) }

    /** A loopback address where nothing listens. */
    private fun deadUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    /**
     * One valid login and four failures, each told apart only by the ApiErrorCode the client maps
     * it to.
     */
    @Test
    fun loginOutcomes() = runBlocking {
        // The typed URL's trailing "/" is dropped; the panel answers over http after https fails.
        val session = ok(client.authenticateXtream("$url/", "demo", "demo123"))
        assertEquals(url, session.serverUrl)
        assertEquals("Active", session.status)
        assertEquals("http", session.serverProtocol)
        assertTrue(session.isActive)

        assertEquals(ApiErrorCode.INVALID_CREDENTIALS, errorOf(client.authenticateXtream(url, "demo", "wrong")))
        assertEquals(ApiErrorCode.SUBSCRIPTION_EXPIRED, errorOf(client.authenticateXtream(url, "expired", "expired123")))
        assertEquals(ApiErrorCode.ACCOUNT_DISABLED, errorOf(client.authenticateXtream(url, "disabled", "disabled123")))
        // A port with no listener: the connection failure is reported as NO_INTERNET, not as a
        // credential error.
        assertEquals(ApiErrorCode.NO_INTERNET, errorOf(client.authenticateXtream(deadUrl(), "demo", "demo123")))
    }

    @Test
    fun catalogueAndDetails() = runBlocking {
        val session = login()
        assertEquals(listOf("Action", "Drama"), ok(client.fetchVodCategories(session)).map { it.categoryName })

        val channel = ok(client.fetchLiveStreams(session, LiveStreamFormat.MPEG_TS)).first()
        // Live URLs follow server/live/user/password/streamId plus the extension for the requested
        // format, here .ts for MPEG_TS.
        assertEquals("$url/live/demo/demo123/${channel.streamId}.ts", channel.streamUrl)
        assertEquals(1, channel.streamNumber)

        val movie = ok(client.fetchVodStreams(session)).first { it.streamId == "1001" }
        // Movies use the same pattern under /movie, with the container extension.
        assertEquals("$url/movie/demo/demo123/1001.mp4", movie.streamUrl)
        val details = ok(client.fetchMovieDetails(session, movie))
        assertEquals("2021-05-14", details.releaseDate)
        assertEquals("$url/images/backdrop.png", details.backdropUrl)
        assertTrue(details.plot.isNotBlank())

        // Episodes are grouped by season and ordered by their number.
        val series = ok(client.fetchSeriesList(session)).first { it.seriesId == "2001" }
        val seasons = ok(client.fetchSeriesDetails(session, series)).seasons
        assertEquals(
            listOf(1 to listOf("30001", "30002", "30003"), 2 to listOf("30011", "30012")),
            seasons.map { season -> season.seasonNumber to season.episodes.map { it.episodeId } },
        )
        // seasons[1] is season 2, so its first episode is 30011.
        assertEquals("$url/series/demo/demo123/30011.mp4", seasons[1].episodes[0].streamUrl)

        // Fields a panel may leave out: year from the title, the 5-based rating, the default extension.
        val parsed = XtreamParser.parseVodStreams(
            """[{"stream_id": 7, "name": "Old Film (1999)", "year": "2005", "rating_5based": 3.5}]""",
            "http://panel.example/", "u", "p",
        ).single()
        // The year in the title, 1999, wins over the year field's 2005.
        assertEquals("1999", parsed.year)
        // The 5-based value 3.5 is kept as given, not rescaled.
        assertEquals("3.5", parsed.rating)
        // The base URL's trailing slash is dropped, and with no container_extension the extension
        // defaults to mp4.
        assertEquals("http://panel.example/movie/u/p/7.mp4", parsed.streamUrl)
        // An extension passed with its dot is not doubled: ".mkv" with id 9 gives 9.mkv.
        assertEquals("http://panel.example/series/u/p/9.mkv", XtreamParser.buildSeriesEpisodeUrl("http://panel.example/", "u", "p", "9", ".mkv"))
    }

    @Test
    fun shortEpgFindsTheProgrammeOnAir() = runBlocking {
        val epg = ok(client.fetchShortEpg(login(), "101"))
        val now = System.currentTimeMillis() / 1000
        val current = epg.currentProgram!!
        // The times follow the current clock, so the test checks only that now lies inside the
        // current window and that the title is one of three known ones.
        assertTrue(now in current.startEpochSeconds..current.endEpochSeconds)
        // The panel sends base64 titles; they arrive decoded.
        assertTrue(current.title, current.title in setOf("Premier League Live", "beIN Magazine", "الدوري الإسباني: ملخص"))
        // The next programme starts exactly where the current one ends.
        assertEquals(current.endEpochSeconds, epg.nextProgram!!.startEpochSeconds)

        // Without timestamps, the "start"/"end" texts are read as UTC.
        val fromText = XtreamParser.parseShortEpg(
            """{"epg_listings": [{"title": "TmFjaHJpY2h0ZW4=", "start": "2024-05-01 18:00:00", "end": "2024-05-01 19:00:00"}]}""",
            "9",
            nowEpochSeconds = 1_714_588_200,
        )
        // 18:00 to 19:00 read as UTC gives 1_714_586_400 to 1_714_590_000, an hour apart; now at
        // 1_714_588_200 is 1800 seconds in, so this is the current programme.
        assertEquals(EpgProgram("Nachrichten", "", 1_714_586_400, 1_714_590_000), fromText.currentProgram)
    }

    @Test
    fun probeClassifiesTheServer() = runBlocking {
        val panel = client.probeServer(url)
        assertTrue(panel.reachable)
        assertFalse(panel.supportsHttps)
        assertEquals("Xtream Codes / XUI API", panel.detectedType)
        assertEquals(url, panel.effectiveUrl)

        val missing = client.probeServer("$url/nothing")
        assertEquals(404, missing.httpStatus)
        assertTrue(missing.detectedType, missing.detectedType.startsWith("API Endpoint Missing (404"))

        // The probe's path lands in a spare query parameter, so the panel answers with its playlist.
        val playlist = client.probeServer("$url/get.php?username=demo&password=demo123&type=m3u&output=ts&x=")
        assertEquals("M3U Playlist", playlist.detectedType)

        // With no listener, the probe returns reachable false and the UNREACHABLE type instead of
        // throwing.
        val down = client.probeServer(deadUrl())
        assertFalse(down.reachable)
        assertEquals("UNREACHABLE", down.detectedType)
    }

    @Test
    fun m3uPlaylistSplitsLiveChannelsAndMovies() = runBlocking {
        val playlist = ok(client.fetchM3uPlaylist("$url/get.php?username=demo&password=demo123&type=m3u_plus&output=ts"))
        assertEquals(listOf("Sports", "News & General"), playlist.liveCategories.map { it.categoryName })
        assertEquals(listOf("Action", "Drama"), playlist.vodCategories.map { it.categoryName })
        val channel = playlist.liveChannels.first()
        assertEquals("beIN Sports 1 HD", channel.name)
        assertEquals("bein1.qa", channel.epgChannelId)
        assertEquals("$url/live/demo/demo123/101.ts", channel.streamUrl)
        val movie = playlist.vodMovies.first()
        assertEquals("The Last Signal (2021)", movie.name)
        assertEquals("mp4", movie.containerExtension)
        // A movie entry with the mp4 extension counts as downloadable.
        assertTrue(movie.isDownloadable())

        // The player_api.php answer is no M3U body, so parsing fails with INVALID_PLAYLIST rather
        // than returning an empty playlist.
        assertEquals(ApiErrorCode.INVALID_PLAYLIST, errorOf(client.fetchM3uPlaylist("$url/player_api.php")))
    }
}
