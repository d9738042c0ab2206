package com.misano.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.RemoteAppConfig
import com.misano.app.ui.screens.HomeScreen
import com.misano.app.ui.screens.LoginScreen
import com.misano.app.viewmodel.LoginUiState
import com.misano.app.viewmodel.SyncUiState
import com.misano.app.viewmodel.MisaNoViewModel

/**
 * Returns null while no destination has been entered yet.
 */
private fun backStackEntryOf(backStackEntryState: State<NavBackStackEntry?>): NavBackStackEntry? =
    backStackEntryState.value

/**
 * Composable content for the `login` destination. The login, settings and session state are
 * supplied by [MisaNoApp].
 */
@Composable
private fun loginDestination(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    whatsappUrl: String,
    telegramUrl: String,
    loginState: State<LoginUiState>,
    settingsState: State<AppSettings>,
    sessionState: State<AccountSession>,
) {
    // Reading these `State` values here makes the screen recompose whenever login progress,
    // settings or session change.
    val uiState = loginState.value
    val language = settingsState.value.language
    // The last session's server pre-fills the login form.
    val lastServer = sessionState.value.serverUrl
    val savedRememberCredentials = settingsState.value.rememberCredentials
    LoginScreen(
    uiState = uiState,
    language = language,
    initialServerUrl = lastServer,
    savedRememberCredentials = savedRememberCredentials,
    onRegisterSubmit = viewModel::registerCinemaHouse,
    onLoginSubmit = viewModel::signInCinemaHouse,
    onXtreamSubmit = { server, user, pass, remember ->
    viewModel.setRememberCredentials(remember)
    viewModel.loginXtream(server, user, pass, remember) {
    // Removing login inclusively from the back stack means Back on home leaves the app instead of
    // returning to the login form. This runs only from the success callback, so a failed login
    // stays on this screen.
    navController.navigate("home") { popUpTo("login") { inclusive = true } }
    }
    },
    onM3uSubmit = { m3uUrl, remember ->
    viewModel.setRememberCredentials(remember)
    viewModel.loginM3u(m3uUrl, remember) {
    // M3U login uses the same back-stack rule as Xtream, and the remember choice is stored before
    // the login call starts.
    navController.navigate("home") { popUpTo("login") { inclusive = true } }
    }
    },
    onShortPlaylistSubmit = viewModel::syncShortToken,
    whatsappUrl = whatsappUrl,
    telegramUrl = telegramUrl,
    )
}

/** Composable content for the `home` destination. */
@Composable
private fun homeDestination(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    whatsappUrl: String,
    telegramUrl: String,
    remoteConfigState: State<RemoteAppConfig?>,
    announcementDismissedState: State<Boolean>,
    sessionState: State<AccountSession>,
    settingsState: State<AppSettings>,
    syncState: State<SyncUiState>,
    catalogCountsState: State<Triple<Int, Int, Int>>,
    userCountsState: State<Triple<Int, Int, Int>>,
) {
    // Show the remote-config announcement only when it is enabled, not blank
    // and not dismissed by the user.
    val rc = remoteConfigState.value
    // A null config fails the `== true` check, so the message is never read from a missing config.
    // A dismissed or blank message also yields null, which hides the banner.
    val announcement = if (rc?.announcementEnabled == true &&
           rc.announcementMessage.isNotBlank() &&
           !announcementDismissedState.value) rc.announcementMessage else null
    HomeScreen(
    session = sessionState.value,
    language = settingsState.value.language,
    syncState = syncState.value,
    catalogCounts = catalogCountsState.value,
    airedCounts = userCountsState.value,
    onLive = { navController.navigate("live_tv") },
    onMovies = { navController.navigate("movies") },
    onSeries = { navController.navigate("series") },
    onCricket = { navController.navigate("match_schedule") },
    onFavorites = { navController.navigate("favorites") },
    onContinue = { navController.navigate("continue_watching") },
    onDownloads = { navController.navigate("downloads") },
    onSettings = { navController.navigate("settings") },
    onRefreshCatalog = { viewModel.syncCatalog(true, false) },
    announcement = announcement,
    onDismissAnnouncement = viewModel::dismissAnnouncement,
    whatsappUrl = whatsappUrl,
    telegramUrl = telegramUrl,
    )
}
