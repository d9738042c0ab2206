/*
 * Immutable snapshot of player state for the UI; every field has a default, so PlayerUiState()
 * means no request, not playing, zero position and duration, full volume.
 */
package com.misano.app.player

import com.misano.app.data.model.PlaybackRequest

/**
 * Video, audio and subtitle tracks are kept in three separate lists; activeRequest and
 * errorMessage default to null.
 */
data class PlayerUiState(
    val activeRequest: PlaybackRequest? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isEnded: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val volume: Float = 1f,
    val isMuted: Boolean = false,
    val videoTracks: List<TrackOption> = emptyList(),
    val audioTracks: List<TrackOption> = emptyList(),
    val subtitleTracks: List<TrackOption> = emptyList(),
    val errorMessage: String? = null,
    val isReconnecting: Boolean = false,
    val reconnectAttempt: Int = 0
)
