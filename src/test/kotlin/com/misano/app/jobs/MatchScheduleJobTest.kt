package com.misano.app.jobs

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Job 13: today's fixtures from 365Scores with their broadcasters, the channels that carry one in
 * SD or fibre quality and playing one (last), a reminder alarm ten minutes before kick-off whose
 * notification opens the schedule, the league filter, and ESPN's fixtures when 365Scores is down.
 */
class MatchScheduleJobTest : AppHarness() {

    @Test
    fun fixturesChannelsReminderAndFallback() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        loginXtream()
        tap("home_tile_matches")
        val city = "uefa.champions_4100104"
        waitFor("today's leagues") { exists("match_league_uefa.champions") }
        tap("match_league_uefa.champions")
        waitFor("today's fixtures") { exists("match_card_$city") }
        assertTrue(screen().contains("beIN Sports 1 • beIN Sports 1 HD [match_broadcasters_$city]"))

        // A reminder for the match two hours away, on the day it falls in Baghdad time (tomorrow from
        // 22:00 there): an alarm ten minutes before kick-off, whose notification opens the schedule.
        val hilal = "ksa.1_4100103"
        tap("match_day_${if (ZonedDateTime.now(ZoneId.of("Asia/Baghdad")).hour >= 22) 1 else 0}")
        waitFor("the Saudi league") { exists("match_league_ksa.1") }
        tap("match_league_ksa.1")
        tap("match_reminder_$hilal")
        val alarm = shadowOf(application.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertTrue(abs(alarm.triggerAtMs - (System.currentTimeMillis() + 110 * 60_000L)) < 120_000L)
        alarm.operation!!.send()
        settle()
        val notification = shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        tap("section_back")
        waitFor("home") { exists("home_screen") }
        notification.contentIntent.send()
        val opened = shadowOf(application).nextStartedActivity
        val launch = app.activity.intent
        app.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, opened) }
        waitFor("schedule from the notification") { exists("match_card_$hilal") }
        // The activity scenario knows its activity by the start intent, which onNewIntent replaced.
        app.runOnUiThread { app.activity.intent = launch }

        tap("match_league_arab")
        assertTrue(!exists("match_card_$city") && exists("match_card_$hilal") && !exists("match_reminder_esp.1_4100102"))

        // 365Scores down: yesterday's fixtures come from ESPN.
        File(data, "fixtures.json").let { it.writeText(it.readText().replace("\"scoresServiceDown\": false", "\"scoresServiceDown\": true")) }
        tap("match_league_all")
        tap("match_day_-1")
        waitFor("ESPN fixtures") { screen().contains("_espn") }

        // Back on 365Scores: the channels that carry tomorrow's match (still to come at any hour, while
        // today's ends at 23:50 Baghdad time), in SD or fibre quality, and playing one.
        File(data, "fixtures.json").let { it.writeText(it.readText().replace("\"scoresServiceDown\": true", "\"scoresServiceDown\": false")) }
        val chelsea = "eng.1_4100106"
        tap("match_day_1")
        tap("match_refresh_button")
        tap("match_league_eng.1")
        waitFor("tomorrow's fixtures") { exists("match_watch_$chelsea") }
        tap("match_watch_$chelsea")
        tap("match_quality_tower")
        assertTrue(exists("beIN Sports 1 SD"))
        tap("match_quality_fiber")
        assertTrue(exists("beIN Sports 1 HD") && !exists("beIN Sports 1 SD"))
        tap(Regex("\\[(match_channel_\\d+)]").find(screen())!!.groupValues[1])
        waitFor("player") { exists("player_root") }
    }
}
