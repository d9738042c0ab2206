/*
 * Shows the match reminder notification when the alarm broadcast arrives, and holds the channel id
 * and extra keys shared with MatchReminderManager. onReceive reads the extras, substitutes
 * built-in text for a blank title or body, and ensures the channel exists. On Android 13 and later
 * it exits without posting when the notification permission is missing. Tapping the notification
 * opens MainActivity with the schedule action, the open-schedule flag and the match id.
 */
package com.misano.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.misano.app.MainActivity
import com.misano.app.R

class MatchReminderReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		val matchId = intent.getStringExtra(EXTRA_MATCH_ID).orEmpty()
		val matchTitle = intent.getStringExtra(EXTRA_MATCH_TITLE).orEmpty()
		val leagueName = intent.getStringExtra(EXTRA_LEAGUE_NAME).orEmpty()
		// A missing extra becomes an empty string, and a blank title or body is replaced by fixed
		// default text.
		val title = intent.getStringExtra(EXTRA_NOTIF_TITLE).orEmpty().ifBlank {
			"تبدأ المباراة بعد 10 دقائق!"
		}
		val body = intent.getStringExtra(EXTRA_NOTIF_BODY).orEmpty().ifBlank {
			"اضغط لفتح جدول المباريات واختيار القناة الناقلة."
		}

		ensureChannel(context)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			val canNotify = ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.POST_NOTIFICATIONS
			) == PackageManager.PERMISSION_GRANTED
			if (!canNotify) {
				return
			}
		}

		val openIntent = Intent(context, MainActivity::class.java).apply {
			action = ACTION_OPEN_MATCH_SCHEDULE
			flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
			putExtra(EXTRA_OPEN_MATCH_SCHEDULE, true)
			putExtra(EXTRA_MATCH_ID, matchId)
		}

		// The request code matchId.hashCode() gives each match its own tap intent, and
		// FLAG_UPDATE_CURRENT refreshes its extras when one already exists.
		val contentIntent = PendingIntent.getActivity(
			context,
			matchId.hashCode(),
			openIntent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)

		// With match title "A vs B" and league "L", the expanded text is "A vs B • L", then a
		// newline and the body. When both are blank it is the body alone.
		val fullBody = buildString {
			if (matchTitle.isNotBlank()) {
				append(matchTitle)
			}
			if (leagueName.isNotBlank()) {
				if (isNotEmpty()) append(" • ")
				append(leagueName)
			}
			if (isNotEmpty()) append("\n")
			append(body)
		}

		val notification = NotificationCompat.Builder(context, CHANNEL_ID)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(title)
			.setContentText(matchTitle.ifBlank { body })
			.setStyle(NotificationCompat.BigTextStyle().bigText(fullBody))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setAutoCancel(true)
			.setContentIntent(contentIntent)
			.build()

		// The notification id is also matchId.hashCode(), so a second reminder for the same match
		// replaces the first. Failures from notify are discarded.
		runCatching {
			NotificationManagerCompat.from(context).notify(
				matchId.hashCode(),
				notification
			)
		}
	}

	companion object {
		const val CHANNEL_ID = "var_tv_match_reminders"
		const val ACTION_OPEN_MATCH_SCHEDULE = "com.misano.app.ACTION_OPEN_MATCH_SCHEDULE"
		const val EXTRA_MATCH_ID = "extra_match_id"
		const val EXTRA_MATCH_TITLE = "extra_match_title"
		const val EXTRA_LEAGUE_NAME = "extra_league_name"
		const val EXTRA_NOTIF_TITLE = "extra_notif_title"
		const val EXTRA_NOTIF_BODY = "extra_notif_body"
		const val EXTRA_OPEN_MATCH_SCHEDULE = "extra_open_match_schedule"

		/**
		 * Channels exist only on Android 8 and later, and the method returns early when the
		 * channel already exists. It runs at scheduling time and again on delivery, so the channel
		 * exists before the notification is built.
		 */
		fun ensureChannel(context: Context) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
			if (manager.getNotificationChannel(CHANNEL_ID) != null) return

			val channel = NotificationChannel(
				CHANNEL_ID,
				"Match Reminders",
				NotificationManager.IMPORTANCE_HIGH
			).apply {
				description = "Alerts 10 minutes before scheduled football matches start."
			}
			manager.createNotificationChannel(channel)
		}
	}
}
