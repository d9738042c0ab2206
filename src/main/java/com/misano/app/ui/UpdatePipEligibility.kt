package com.misano.app.ui

import androidx.compose.runtime.State
import com.misano.app.player.PlayerUiState

// Picture-in-picture is only offered on the player route while a request is playing or buffering.
internal fun updatePipEligibility(
    currentRoute: String?,
    onPipEligibilityChanged: (Boolean) -> Unit,
    playerState: State<PlayerUiState>
) {
    // Called with false as well as true, so eligibility is withdrawn once any condition fails.
    onPipEligibilityChanged(
        currentRoute == "player" &&
                playerState.value.activeRequest != null &&
                (playerState.value.isPlaying || playerState.value.isBuffering)
    )
}
