package com.misano.app.data.remote

import com.misano.app.data.model.MatchFixture
import com.misano.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The match schedule from 365Scores, its ESPN fallback and the broadcaster lookup, at the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MatchScheduleClientTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var standIns: StandIns
    private lateinit var fixturesFile: File
    private val client = MatchScheduleClient()

    /** Kicks off today at 22:00 Baghdad time, on beIN Sports 1 (and "beIN Sports 1 HD" as an extra label). */
    private val cityId = "uefa.champions_4100104"
    private val cityChannels = listOf("beIN Sports 1", "beIN Sports 1 HD")

    @Before
    fun start() {
        val data = temp.newFolder("data")
        File("stubs/data").copyRecursively(data)
        fixturesFile = File(data, "fixtures.json")
        standIns = StandIns(data).start()
        System.setProperty(OutsideHosts.PROPERTY, standIns.url)
    }

    @After
    fun stop() {
        System.clearProperty(OutsideHosts.PROPERTY)
        standIns.close()
    }

    private fun scoresServiceDown(down: Boolean) =
        fixturesFile.writeText(fixturesFile.readText().replace(Regex(""""scoresServiceDown": \w+"""), """"scoresServiceDown": $down"""))

    private fun today(): List<MatchFixture> = runBlocking { (client.fetchMatchesForDateOffset(0) as ApiResult.Success).data }

    @Test
    fun scheduleAndBroadcastersComeFrom365Scores() = runBlocking {
        val city = today().first { it.id == cityId }
        assertEquals("مانشستر سيتي", city.homeTeam)
        assertEquals("باريس سان جيرمان", city.awayTeam)
        assertTrue(city.homeLogoUrl, city.homeLogoUrl.endsWith("/v2/Competitors/110"))
        assertEquals(cityChannels, city.broadcastChannels)
        assertEquals(cityChannels, client.fetchMatchBroadcasters(city.id))
    }

    @Test
    fun espnStandsInWhen365ScoresFails() = runBlocking {
        scoresServiceDown(true)
        val city = today().first { it.homeTeam == "مانشستر سيتي" }
        assertEquals("uefa.champions", city.leagueId)
        assertEquals(cityChannels, city.broadcastChannels)
        // An ESPN event id is no 365Scores game id: nothing is asked for it, even once 365Scores is back.
        scoresServiceDown(false)
        assertTrue(city.id != cityId)
        assertEquals(emptyList<String>(), client.fetchMatchBroadcasters(city.id))
    }
}
