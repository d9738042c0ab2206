package com.misano.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.DownloadItem
import com.misano.app.data.model.SpeedTestUiState
import com.misano.app.ui.screens.DownloadsScreen
import com.misano.app.ui.screens.SettingsScreen
import com.misano.app.viewmodel.SyncUiState
import com.misano.app.viewmodel.MisaNoViewModel

// Composable content for the downloads and settings routes of the app's navigation graph.
// Helpers used here and declared with the rest of MisaNoAppKt:
//   private fun settingsValue(settings: State<AppSettings>): AppSettings
//   fun sessionValue(session: State<AccountSession>): AccountSession
//   private fun syncStateValue(syncState: State<SyncUiState>): SyncUiState
//   private fun downloadsListValue(downloadsList: State<List<DownloadItem>>): List<DownloadItem>
//   private fun speedTestStateValue(speedTestState: State<SpeedTestUiState>): SpeedTestUiState
//   private fun downloadPlaybackErrorValue(downloadPlaybackError: State<String?>): String?
//   private fun settingsRouteAction(viewModel: MisaNoViewModel, navController: NavHostController): Unit

@Composable
private fun downloadsRouteContent(
    viewModel: MisaNoViewModel,
    navController: NavHostController,
    downloadsList: State<List<DownloadItem>>,
    downloadPlaybackError: State<String?>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Clears the playback error whenever this route leaves composition, by back navigation or
    // otherwise, so a stale message is not shown the next time the downloads screen opens.
    DisposableEffect(Unit) { onDispose { viewModel.clearDownloadPlaybackError() } }
    DownloadsScreen(
        items = downloadsListValue(downloadsList),
        onBack = remember(viewModel, navController) {
            {
                // Clears the error here as well as on dispose, so it is gone before the back stack
                // pops.
                viewModel.clearDownloadPlaybackError()
                navController.popBackStack()
            }
        },
        onPlay = remember(viewModel, navController) { { item -> playDownloadItem(viewModel, navController, item) } },
        onPause = remember(viewModel) { viewModel::pauseDownload },
        onResume = remember(viewModel) {
            { id ->
                viewModel.clearDownloadPlaybackError()
                // Clears any earlier playback error before resuming, so an old message is not
                // shown next to a download that has restarted.
                viewModel.resumeDownload(id)
            }
        },
        onDelete = remember(viewModel) {
            { id ->
                viewModel.clearDownloadPlaybackError()
                // Clears the error before deleting, so a message about this or another item does
                // not outlive the list change.
                viewModel.deleteDownload(id)
            }
        },
        playbackError = downloadPlaybackErrorValue(downloadPlaybackError),
    )
}

private fun playDownloadItem(
    viewModel: MisaNoViewModel,
    navController: NavHostController,
    item: DownloadItem
) {
    // Navigation happens only inside the callback given to playDownloadedItem, so the view model
    // decides when the player route is opened.
    viewModel.playDownloadedItem(item) { navController.navigate("player") }
}

@Composable
private fun settingsRouteContent(
    viewModel: MisaNoViewModel,
    navController: NavHostController,
    whatsappUrl: String,
    telegramUrl: String,
    settingsState: State<AppSettings>,
    sessionState: State<AccountSession>,
    syncState: State<SyncUiState>,
    speedTestState: State<SpeedTestUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Each state is read once here, so every argument below comes from the same snapshot.
    val settings = settingsValue(settingsState)
    val session = sessionValue(sessionState)
    val syncUiState = syncStateValue(syncState)
    // Each callback is remembered under the objects it captures, so its identity stays the same
    // across recompositions and only changes when the view model or controller is replaced.
    SettingsScreen(
        settings = settings,
        session = session,
        syncState = syncUiState,
        onBack = remember(navController) { { navController.popBackStack() } },
        onToggleDownloadOnMobile = remember(viewModel) { { viewModel.setDownloadMobile(it) } },
        onToggleWifiOnly = remember(viewModel) { { viewModel.setWifiOnly(it) } },
        onToggleDarkMode = remember(viewModel) { { viewModel.setDarkMode(it) } },
        onToggleRestoreFromLastMinute = remember(viewModel) { { viewModel.setRestoreFromLastMinute(it) } },
        onSetResumeThresholdMinutes = remember(viewModel) { { viewModel.setResumeThresholdMinutes(it) } },
        onSetAutoSyncMode = remember(viewModel) { { viewModel.setAutoSyncMode(it) } },
        onSetCustomServerUrl = remember(viewModel) { { viewModel.setCustomServerUrl(it) } },
        onToggleAutoPlayNext = remember(viewModel) { { viewModel.setAutoPlayNext(it) } },
        onSetPreferredQuality = remember(viewModel) { { viewModel.setPreferredQuality(it) } },
        onTestServer = remember(viewModel) { { viewModel.testServer(it) } },
        onSyncNow = remember(viewModel) { { viewModel.syncCatalog(refresh = true, manual = false) } },
        onClearWatchHistory = remember(viewModel, navController) {
            { settingsRouteAction(viewModel, navController) }
        },
        speedTestState = speedTestStateValue(speedTestState),
        onRunSpeedTest = remember(viewModel) { viewModel::runSpeedTest },
        onClearSpeedTestResult = remember(viewModel) { viewModel::clearSpeedTestResult },
        whatsappGroupUrl = whatsappUrl,
        telegramGroupUrl = telegramUrl,
    )
}
