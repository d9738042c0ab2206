/*
 * Shows a full-screen update prompt on a dimmed backdrop, built from two inputs: the remote config
 * supplies the version, changelog and force flag, and the update UI state supplies download
 * progress, the install-permission hint and any error. Apart from a remembered focus requester,
 * the composable keeps no state of its own. Every change on screen comes from the caller
 * recomposing it with a new updateState. The dialog does no downloading itself; it only hands the
 * Update Now and dismiss actions back through the two callbacks.
 */
package com.misano.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

import com.misano.app.data.model.AppUpdateUiState
import com.misano.app.data.model.RemoteAppConfig
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens

// Optional / mandatory app update dialog.
//
// Focus / D-pad
//   - On open, focus jumps to the "Update Now" button (unless the device is
//     in touch mode). On Android TV, this means the viewer can press
//     [Enter]/[Center] immediately without hunting for it.
//   - Back behavior is gated by `forceUpdate` and an in-flight download —
//     when either holds, the dialog is non-cancelable (tap-outside, Back).
//     The "Later" button is hidden too.
//   - Big primary button is marked with a distinct `testTag` so Compose UI
//     tests can `onNodeWithTag("update_now_button").performClick()` reliably.
@Composable
fun AppUpdateDialog(
    config: RemoteAppConfig,
    updateState: AppUpdateUiState,
    onUpdateNow: () -> Unit,
    onDismiss: () -> Unit
) {
    val strings = LocalAppStrings.current
    val tokens = LocalMisaNoThemeTokens.current
    val input = LocalInputModeManager.current
    // remember keeps one FocusRequester across recompositions, so the request in LaunchedEffect
    // targets the same requester that is attached to the Update Now button below; a new instance
    // on each recomposition would never be attached.
    val updateBtnFocus = remember { FocusRequester() }
    // This is recomputed on every recomposition. For example, with forceUpdate false and a
    // download running it is false, so Back, outside taps and the Later button all stay
    // unavailable until isDownloading turns false again.
    val dismissable = !config.forceUpdate && !updateState.isDownloading

    // Turning off usePlatformDefaultWidth lets the inner Box fill the whole window, so the dark
    // backdrop covers the full screen while widthIn below bounds the card itself.
    Dialog(
        onDismissRequest = {
            // Forced updates and in-flight downloads block dismissal.
            if (dismissable) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = dismissable,
            dismissOnClickOutside = dismissable,
            usePlatformDefaultWidth = false
        )
    ) {
        // Default the D-pad focus to the update button once the dialog is on
        // screen. This runs AFTER composition so the focusRequester is
        // already attached to a node.
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs once each time the dialog enters composition, so a later
            // switch of input mode does not move focus again. runCatching discards any exception
            // from requestFocus, such as the one thrown when the requester is not yet attached, so
            // a failed request only leaves focus where it was.
            if (input.inputMode != InputMode.Touch) {
                runCatching { updateBtnFocus.requestFocus() }
            }
        }

        // The 0.80 alpha black layer sits beneath the card and fills the whole dialog window.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.80f))
                .testTag("app_update_dialog"),
            contentAlignment = Alignment.Center
        ) {
            // Modifier order matters here. widthIn and the 24dp horizontal padding come before
            // clip and background, so the 340–500dp range includes that outer margin and leaves
            // 292–452dp for the visible card. The final 22dp padding falls inside the border.
            Column(
                modifier = Modifier
                    .widthIn(min = 340.dp, max = 500.dp)
                    .padding(horizontal = 24.dp)
                    .clip(tokens.tileShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .border(tokens.borderWidth, MaterialTheme.colorScheme.primary, tokens.tileShape)
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The icon has no content description because the title text beside it already
                    // states the purpose.
                    Icon(
                        imageVector = Icons.Rounded.SystemUpdate,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(28.dp)
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = strings.updateAvailableTitle,
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold
                        )
                        // A blank or whitespace-only versionName hides this line entirely; a value
                        // of "2.1.0" is shown as "v2.1.0".
                        if (config.versionName.isNotBlank()) {
                            Text(
                                text = "v${config.versionName}",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.testTag("app_update_version_text")
                            )
                        }
                    }
                }

                // The subtitle depends only on forceUpdate. An optional update that is currently
                // downloading still shows the optional wording.
                Text(
                    text = if (config.forceUpdate) strings.updateForceSubtitle else strings.updateOptionalSubtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // A blank changelog removes the whole box, including its label, rather than
                // showing an empty section.
                if (config.changelog.isNotBlank()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(tokens.buttonShape)
                            .background(MaterialTheme.colorScheme.background)
                            .border(1.dp, MaterialTheme.colorScheme.outline, tokens.buttonShape)
                            .padding(12.dp)
                    ) {
                        Text(
                            text = strings.updateChangelogLabel,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = config.changelog,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.testTag("app_update_changelog_text")
                        )
                    }
                }

                if (updateState.isDownloading) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Worked example: a downloadProgress of 0.456 becomes 45.6, and toInt
                        // truncates it to 45. Out-of-range values are clamped, so 1.2 gives 120
                        // and then 100, and a negative value gives 0.
                        val percent = (updateState.downloadProgress * 100f).toInt().coerceIn(0, 100)
                        Text(
                            text = "${strings.updateDownloading} ($percent%)",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        // The progress lambda applies the same clamp as the percentage text, so
                        // the bar and the number agree even when the reported progress falls
                        // outside 0..1.
                        LinearProgressIndicator(
                            progress = { updateState.downloadProgress.coerceIn(0f, 1f) },
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(4.dp))
                        )
                    }
                }

                // This line is only text and offers no action for granting the permission. The
                // flag simply comes from updateState.
                if (updateState.needsUnknownSourcesPermission) {
                    Text(
                        text = strings.updateInstallPermissionHint,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }

                // A null errorMessage shows nothing. Any non-null message is passed to ErrorBanner
                // and shown above the buttons.
                updateState.errorMessage?.let { ErrorBanner(it) }

                // Button row — Later (optional only) + Update Now (always).
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Later and Update Now each take weight(1f), so together they split the row
                    // evenly. When Later is hidden, Update Now fills the full width.
                    if (dismissable) {
                        TvActionButton(
                            label = strings.updateLaterButton,
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            primary = false,
                            testTag = "update_later_button"
                        )
                    }
                    // While a download runs, the button is disabled and shows the downloading
                    // label, so repeated presses cannot call onUpdateNow again. It keeps the
                    // focusRequester, so the opening focus request always targets this button.
                    TvActionButton(
                        label = if (updateState.isDownloading) strings.updateDownloading else strings.updateNowButton,
                        icon = Icons.Rounded.SystemUpdate,
                        onClick = onUpdateNow,
                        primary = true,
                        enabled = !updateState.isDownloading,
                        modifier = Modifier.weight(1f),
                        focusRequester = updateBtnFocus,
                        testTag = "update_now_button"
                    )
                }
            }
        }
    }
}
