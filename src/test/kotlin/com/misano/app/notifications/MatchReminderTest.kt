/*
 * Checks the reminder path from start to end under Robolectric. MatchReminderManager schedules an
 * alarm for a fixture one hour away. The test hands that alarm's saved broadcast to
 * MatchReminderReceiver itself and then inspects the single notification that was posted. That
 * notification must use the receiver's channel, which must now exist, and its tap intent must open
 * MainActivity with the schedule flag and the match id.
 */
package com.misano.app.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.misano.app.MainActivity
import com.misano.app.data.model.MatchFixture
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MatchReminderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun firedReminderPostsANotificationWhoseTapOpensTheSchedule() {
        // POST_NOTIFICATIONS is granted first, since Robolectric reports runtime permissions as
        // denied until a test grants them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Kick-off is one hour after now, and the id m7 is what the tap intent must carry back at
        // the end.
        val match = MatchFixture(
            id = "m7", leagueId = "7", leagueName = "Premier League", homeTeam = "Arsenal", awayTeam = "Chelsea",
            homeLogoUrl = "", awayLogoUrl = "", homeScore = null, awayScore = null,
            kickOffIso = Instant.now().plus(1, ChronoUnit.HOURS).toString(), formattedDate = "", formattedTime = "",
            statusText = "", isLive = false, isFinished = false,
        )
        assertTrue(MatchReminderManager(app).scheduleReminder(match, "Kick-off soon", "Open the schedule"))

        // The alarm goes off: its broadcast reaches the receiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // single() above fails unless exactly one alarm was set, and the receiver then runs on the
        // test thread with that alarm's saved intent.
        MatchReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)

        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(MatchReminderReceiver.CHANNEL_ID, notification.channelId)
        assertTrue(manager.getNotificationChannel(MatchReminderReceiver.CHANNEL_ID) != null)
        assertEquals("Kick-off soon", shadowOf(notification).contentTitle)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertTrue(open.getBooleanExtra(MatchReminderReceiver.EXTRA_OPEN_MATCH_SCHEDULE, false))
        assertEquals("m7", open.getStringExtra(MatchReminderReceiver.EXTRA_MATCH_ID))
    }
}
