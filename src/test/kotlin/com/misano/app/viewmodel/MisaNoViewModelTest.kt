/*
 * Drives MisaNoViewModel with its real repository, player and alarms against a StandIns server
 * that is started for each test. It covers login, catalogue sync, resuming saved progress,
 * favourites and match reminders. setUp installs the fake decoders, starts the server and points
 * the misano.outsideHosts property at it before it builds the view model. tearDown logs out,
 * cancels the view model's scope, stops the server and clears the property. Tests wait on state
 * through runUntil, which idles the main looper, rather than reading state straight after a call.
 */
package com.misano.app.viewmodel

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.misano.app.data.model.MatchFixture
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.player.DeviceCodecs
import com.misano.app.ui.i18n.stringsFor
import com.misano.stubs.StandIns
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model with its real repository, player and alarms against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class MisaNoViewModelTest {
    private lateinit var standIns: StandIns
    private lateinit var vm: MisaNoViewModel

    @Before
    fun setUp() {
        DeviceCodecs.install()
        standIns = StandIns().start()
        // Set before the view model exists and cleared in tearDown, because a system property
        // outlives the test.
        System.setProperty("misano.outsideHosts", standIns.url)
        vm = MisaNoViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    @After
    fun tearDown() {
        // Waiting for the logout callback lets that work finish before the scope is cancelled and
        // the server is closed.
        var loggedOut = false
        vm.logout { loggedOut = true }
        runUntil("logout") { loggedOut }
        vm.viewModelScope.cancel()
        standIns.close()
        System.clearProperty("misano.outsideHosts")
    }

    /** Runs the main looper, where the view model and the player work, until [done]. */
    private fun runUntil(what: String, done: () -> Boolean) {
        // Each pass advances the main looper's clock by 20 ms and sleeps 5 ms of real time for
        // background threads. After 30 s of wall-clock time, check throws IllegalStateException
        // naming what was awaited.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    private fun login(user: String, password: String): Boolean {
        var success = false
        vm.loginXtream(standIns.url, user, password, rememberCredentials = true) { success = true }
        // Ends on either outcome, the success callback or an error message in loginState, so a
        // refused login returns false instead of timing out.
        runUntil("login answer") { success || vm.loginState.value.errorMessage != null }
        return success
    }

    private val movie get() = VodMovie(
        streamId = "1001", name = "The Last Signal (2021)", categoryId = "10", posterUrl = "",
        year = "2021", streamUrl = "${standIns.url}/movie/demo/demo123/1001.mp4",
    )

    @Test
    fun loginThenSyncReachesTheAuthenticatedStateWithCatalogueCounts() {
        val catalogue = JSONObject(File("stubs/data/catalogue.json").readText())
        val counts = Triple(catalogue.getJSONArray("live").length(), catalogue.getJSONArray("movies").length(), catalogue.getJSONArray("series").length())
        // A collector starts first, so catalogCounts has a subscriber while the sync runs, and the
        // job ends when tearDown cancels the scope.
        vm.viewModelScope.launch { vm.catalogCounts.collect {} }
        assertTrue(login("demo", "demo123"))
        runUntil("synced catalogue") { vm.catalogCounts.value == counts && !vm.syncState.value.isSyncing }
        // The cast fails the test with ClassCastException unless startup has reached Ready.
        val state = vm.startupSessionState.value as StartupSessionState.Ready
        assertTrue(state.session.isAuthenticated && !state.session.isExpired)
        assertEquals(stringsFor(vm.settings.value.language).contentUpdated, vm.syncState.value.message)
    }

    @Test
    fun refusedLoginsShowTheirLocalizedErrors() {
        val strings = { stringsFor(vm.settings.value.language) }
        assertTrue(!login("demo", "wrong"))
        assertEquals(strings().errInvalidCredentials, vm.loginState.value.errorMessage)
        // Clearing is needed because login() returns as soon as any error message is present, and
        // the stale one would end the second wait at once.
        vm.clearLoginError()
        assertTrue(!login("expired", "expired123"))
        // startsWith leaves room for text after the localized prefix.
        assertTrue(vm.loginState.value.errorMessage!!.startsWith(strings().errSubscriptionExpired))
    }

    @Test
    fun movieWithSavedProgressResumesAtIt() {
        assertTrue(login("demo", "demo123"))
        runBlocking {
            // Progress is saved straight through the repository at the halfway point, 3,000,000 of
            // 6,000,000 ms, so playMovie with resume = true should start there.
            vm.repository.saveWatchProgress(
                WatchProgress(
                    contentId = movie.streamId, mediaType = MediaType.MOVIE, title = movie.name, posterUrl = "",
                    streamUrl = movie.streamUrl, positionMs = 3_000_000, durationMs = 6_000_000,
                    seasonNumber = 0, episodeNumber = 0, episodeId = "", episodeTitle = "",
                ),
            )
        }
        vm.playMovie(movie, resume = true)
        // The request reaches playerState asynchronously, so the test waits for its contentId
        // before checking startPositionMs.
        runUntil("movie request") { vm.playerState.value.activeRequest?.contentId == movie.streamId }
        assertEquals(3_000_000L, vm.playerState.value.activeRequest!!.startPositionMs)
    }

    @Test
    fun toggledFavouriteShowsInTheFavouriteKeys() {
        vm.viewModelScope.launch { vm.favoriteKeys.collect {} }
        val key = "${MediaType.MOVIE.id}:${movie.streamId}"
        // Removing the favourite first makes the first toggle an add, whatever an earlier test
        // left in storage.
        runBlocking { vm.repository.removeFavorite(movie.streamId, MediaType.MOVIE) }
        vm.toggleMovieFavorite(movie)
        runUntil("favourite key") { key in vm.favoriteKeys.value }
        vm.toggleMovieFavorite(movie)
        runUntil("favourite key removed") { key !in vm.favoriteKeys.value }
    }

    @Test
    fun matchReminderAlarmIsSetTenMinutesBeforeKickOffAndASecondTapCancelsIt() {
        // Truncating to whole seconds keeps kickOffIso exact when it is parsed back, so the
        // trigger is exactly 600,000 ms before kickOff.toEpochMilli(), which is 110 minutes from
        // now.
        val kickOff = Instant.now().plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        // The nanoTime suffix gives each run its own match id, so a reminder stored by another run
        // cannot turn the first tap into a cancel.
        val match = MatchFixture(
            id = "vm-${System.nanoTime()}", leagueId = "7", leagueName = "Premier League", homeTeam = "Arsenal",
            awayTeam = "Chelsea", homeLogoUrl = "", awayLogoUrl = "", homeScore = null, awayScore = null,
            kickOffIso = kickOff.toString(), formattedDate = "", formattedTime = "", statusText = "",
            isLive = false, isFinished = false,
        )
        val alarms = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(AlarmManager::class.java))

        assertTrue(vm.toggleMatchReminder(match))
        assertEquals(kickOff.toEpochMilli() - 10 * 60_000, alarms.scheduledAlarms.single().triggerAtMs)
        // Nothing observes the reminder list; the second tap must still see the stored id.
        runUntil("reminder stored") { match.id in vm.remindedMatchIds.value }
        assertTrue(!vm.toggleMatchReminder(match))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        runUntil("reminder removed") { match.id !in vm.remindedMatchIds.value }
    }
}
