/*
 * Schedules and cancels one wake-up alarm per match, which fires MatchReminderReceiver about ten
 * minutes before kickoff. scheduleReminder parses the fixture's kickoff text with
 * parseKickOffEpochMs and picks a trigger time. It then registers a broadcast PendingIntent that
 * carries the display strings as extras. cancelReminder rebuilds a PendingIntent with the same
 * target and request code. That PendingIntent matches the scheduled one because extras are ignored
 * when PendingIntents are compared.
 */
package com.misano.app.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.misano.app.data.model.MatchFixture
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MatchReminderManager(private val context: Context) {

	fun scheduleReminder(
		match: MatchFixture,
		notificationTitle: String,
		notificationBody: String,
		nowMs: Long = System.currentTimeMillis()
	): Boolean {
		MatchReminderReceiver.ensureChannel(context)

		val kickOffEpochMs = parseKickOffEpochMs(match.kickOffIso)
		// Examples: a kickoff 30 minutes away triggers 20 minutes from now, and a kickoff 4
		// minutes away triggers in 5 seconds. An unparseable kickoff triggers 10 minutes from now.
		// A kickoff at or before now schedules nothing and returns false.
		val triggerAtMs = when {
			kickOffEpochMs == null -> nowMs + TEN_MINUTES_MS
			kickOffEpochMs <= nowMs -> return false
			(kickOffEpochMs - TEN_MINUTES_MS) <= nowMs -> nowMs + 5_000L
			else -> kickOffEpochMs - TEN_MINUTES_MS
		}

		// A missing alarm service returns false, although the channel has already been ensured
		// above.
		val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
		val matchTitle = "${match.homeTeam} vs ${match.awayTeam}"
		val pendingIntent = buildPendingIntent(
			matchId = match.id,
			matchTitle = matchTitle,
			leagueName = match.leagueName,
			notificationTitle = notificationTitle,
			notificationBody = notificationBody
		)

		return try {
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
			true
		} catch (_: SecurityException) {
			// Fall back to a plain alarm if the idle-allowed one is rejected.
			runCatching {
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
			}.isSuccess
		}
	}

	fun cancelReminder(matchId: String) {
		val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
		// The empty strings are never shown: cancel needs only the target and request code to
		// match the scheduled PendingIntent.
		val pendingIntent = buildPendingIntent(
			matchId = matchId,
			matchTitle = "",
			leagueName = "",
			notificationTitle = "",
			notificationBody = ""
		)
		runCatching { alarmManager.cancel(pendingIntent) }
	}

	private fun buildPendingIntent(
		matchId: String,
		matchTitle: String,
		leagueName: String,
		notificationTitle: String,
		notificationBody: String
	): PendingIntent {
		val intent = Intent(context, MatchReminderReceiver::class.java).apply {
			putExtra(MatchReminderReceiver.EXTRA_MATCH_ID, matchId)
			putExtra(MatchReminderReceiver.EXTRA_MATCH_TITLE, matchTitle)
			putExtra(MatchReminderReceiver.EXTRA_LEAGUE_NAME, leagueName)
			putExtra(MatchReminderReceiver.EXTRA_NOTIF_TITLE, notificationTitle)
			putExtra(MatchReminderReceiver.EXTRA_NOTIF_BODY, notificationBody)
		}
		// The request code is matchId.hashCode(), so scheduling the same match again replaces its
		// earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
		return PendingIntent.getBroadcast(
			context,
			matchId.hashCode(),
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
	}

	companion object {
		const val TEN_MINUTES_MS = 10L * 60L * 1000L

		/**
		 * Tries each pattern in order and returns the first successful parse as epoch
		 * milliseconds. It returns null for blank text or when every pattern fails, and each
		 * pattern's parse exception is swallowed.
		 */
		fun parseKickOffEpochMs(isoString: String): Long? {
			val trimmed = isoString.trim()
			if (trimmed.isEmpty()) return null

			val formats = listOf(
				"yyyy-MM-dd'T'HH:mm:ss'Z'",
				"yyyy-MM-dd'T'HH:mm'Z'",
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				"yyyy-MM-dd'T'HH:mm:ssXXX",
				"yyyy-MM-dd'T'HH:mmXXX",
				"yyyy-MM-dd HH:mm:ss"
			)
			for (format in formats) {
				try {
					val parser = SimpleDateFormat(format, Locale.US)
					// Patterns without an offset are read as UTC.
					if (!format.contains("X")) {
						parser.timeZone = TimeZone.getTimeZone("UTC")
					}
					val parsed = parser.parse(trimmed)
					if (parsed != null) {
						return parsed.time
					}
				} catch (_: Exception) {
				}
			}
			return null
		}
	}
}
