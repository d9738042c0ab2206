package com.misano.app

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.misano.app.notifications.MatchReminderReceiver
import com.misano.app.ui.MisaNoApp
import com.misano.app.viewmodel.MisaNoViewModel

/**
 * The app's only activity. It hosts the [MisaNoApp] root, owns picture-in-picture (the root
 * reports when the player may enter it) and turns the tap on a match reminder into a pending open
 * of the match schedule, which the root consumes once a session is ready.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: MisaNoViewModel by viewModels()

    /** Set by a reminder's intent, cleared when the root has opened the schedule. */
    private var pendingMatchScheduleOpen by mutableStateOf(false)

    /** Follows onPictureInPictureModeChanged, so the root and the player screen see the window mode. */
    private var isInPipMode by mutableStateOf(false)

    /** True only while the player route plays or buffers an active request. */
    private var isPipEligible = false

    // Match reminders are dropped silently on API 33+ without this permission; the app works
    // either way, so the answer needs no handling.
    private val notificationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity carries the intent it was first created with; reading it again
        // would open the schedule a second time.
        if (savedInstanceState == null) {
            readMatchScheduleOpen(intent)
            requestNotificationPermission()
        }
        val isTvDevice = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        setContent {
            MisaNoApp(
                viewModel = viewModel,
                isTvDevice = isTvDevice,
                isInPictureInPictureMode = isInPipMode,
                onPipEligibilityChanged = ::onPipEligibilityChanged,
                onEnterPip = ::enterPip,
                pendingMatchScheduleOpen = pendingMatchScheduleOpen,
                onConsumedMatchScheduleOpen = { pendingMatchScheduleOpen = false },
            )
        }
    }

    // The reminder's intent uses CLEAR_TOP and SINGLE_TOP, so a running activity receives it here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readMatchScheduleOpen(intent)
    }

    private fun readMatchScheduleOpen(intent: Intent?) {
        if (intent == null) return
        if (intent.action == MatchReminderReceiver.ACTION_OPEN_MATCH_SCHEDULE ||
            intent.getBooleanExtra(MatchReminderReceiver.EXTRA_OPEN_MATCH_SCHEDULE, false)
        ) {
            pendingMatchScheduleOpen = true
        }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * From API 31 the system enters picture-in-picture by itself when the user leaves an eligible
     * player (auto-enter); below it, [onUserLeaveHint] does it.
     */
    private fun onPipEligibilityChanged(eligible: Boolean) {
        isPipEligible = eligible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { setPictureInPictureParams(pipParams(autoEnter = eligible)) }
        }
    }

    private fun enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // The system refuses when picture-in-picture is turned off for the app; staying full
        // screen is the right answer then.
        runCatching { enterPictureInPictureMode(pipParams(autoEnter = isPipEligible)) }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isPipEligible && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isInPipMode = isInPictureInPictureMode
    }

    // A 16:9 window, the shape of broadcast video.
    private fun pipParams(autoEnter: Boolean): PictureInPictureParams =
        PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAutoEnterEnabled(autoEnter) }
            .build()
}
