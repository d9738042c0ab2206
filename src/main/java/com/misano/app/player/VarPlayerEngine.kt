/*
 * Drives one ExoPlayer for network streams and local files, and publishes every playback change
 * into a single StateFlow of PlayerUiState that callers observe. play() stops the previous stream,
 * builds or reuses the player, resets the state and loads the URL. From then on, the player
 * listener, a one-second progress ticker and a connectivity callback keep the state current and
 * decide on recovery. Live errors and long live buffering switch to an alternate URL and then fall
 * back to timed reconnects; VOD errors try the fallback URL once and then a capped number of
 * reconnects. release() frees the player and the network callback.
 */
package com.misano.app.player

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.BufferProfile
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.PlaybackRequest
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Wrapper around [ExoPlayer] for IPTV streams and downloaded local files.
 */
class VarPlayerEngine(private val context: Context) {

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs a
     * launch at once when it is already on the main thread. Nothing in this class cancels the
     * scope, so each job ends only when its own Job field is cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The nullable cast means a missing service does not throw; adjustSystemVolume then falls back
     * to default values.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * When this is null, registering and unregistering do nothing, although the registered flag is
     * still set.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * The one source of UI state. Every write goes through update with copy, so fields that one
     * writer does not touch keep their values.
     */
    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * Created lazily by getOrCreatePlayer and cleared by release. Most controls return early while
     * it is null.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Kept so that applyTrackSelectorConstraints can reapply the SD limits to the selector in use.
     * It is replaced whenever the player is rebuilt.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Set by applySettings. It takes effect only when getOrCreatePlayer next builds a player.
     */
    private var currentBufferProfile: BufferProfile = BufferProfile.BALANCED
    /**
     * The buffer config the current player was built with. It is compared with the target to
     * decide whether the player must be rebuilt.
     */
    private var appliedBufferConfig: BufferConfig? = null
    /**
     * Read by the network callback, the ended handler and onPlayerError to decide whether to
     * reconnect on their own.
     */
    private var autoReconnectEnabled: Boolean = true
    /**
     * Each job is cancelled before it is replaced, so at most one reconnect, one stall check and
     * one ticker run at a time.
     */
    private var reconnectJob: Job? = null
    private var stallWatchdogJob: Job? = null
    private var progressJob: Job? = null
    /**
     * Reset on each play(), so the VOD fallback URL is tried at most once per request.
     */
    private var triedFallbackUrl = false
    /**
     * Allows at most one live format switch until the player next reaches STATE_READY or play()
     * starts again.
     */
    private var switchedFormatOnCurrentAttempt = false
    /**
     * The URL actually loaded, which may be a fallback or alternate rather than request.streamUrl.
     * resolveAlternateLiveUrl uses it to pick the next candidate.
     */
    private var currentLoadedUrl: String = ""
    private var networkCallbackRegistered = false

    /**
     * Receives the request, the position and the duration in ms, for non-live content only; see
     * startProgressTicker and emitCurrentProgressNow.
     */
    private var onProgressTick: ((PlaybackRequest, Long, Long) -> Unit)? = null

    private var towerSdModeEnabled: Boolean = false
    val isTowerSdModeEnabled: Boolean get() = towerSdModeEnabled

    val playerInstance: ExoPlayer? get() = exoPlayer

    /**
     * Shared by every player this engine builds. It uses a 15 s connect timeout and a 30 s read
     * timeout, and follows redirects, including between http and https.
     */
    private val streamHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * ConnectivityManager invokes this off the main thread, so the work is moved onto the
     * main-dispatcher scope before it reads or changes engine state.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scope.launch {
                val snapshot = _uiState.value
                val request = snapshot.activeRequest
                if (!autoReconnectEnabled || request == null || isLocalFileUri(request.streamUrl)) {
                    return@launch
                }
                // Restarts only when playback has visibly failed or is in the middle of a
                // reconnect. A healthy stream is left alone when another network appears.
                val needsRecovery = snapshot.errorMessage != null || snapshot.isReconnecting
                if (needsRecovery) {
                    // retryCurrentStream goes through play(), which resets the fallback flag, the
                    // format-switch flag and the reconnect counter.
                    retryCurrentStream()
                }
            }
        }
    }

    /**
     * Replaces any earlier callback; only one listener is kept.
     */
    fun setProgressCallback(callback: (PlaybackRequest, Long, Long) -> Unit) {
        onProgressTick = callback
    }

    fun applySettings(settings: AppSettings) {
        autoReconnectEnabled = settings.autoReconnect
        // The profile is only stored here. The running player keeps its buffers until
        // getOrCreatePlayer rebuilds it.
        if (currentBufferProfile != settings.bufferProfile) {
            currentBufferProfile = settings.bufferProfile
        }
    }

    /** Caps video at 480p / 30fps and the lowest bitrate while enabled. */
    fun setTowerSdMode(enabled: Boolean) {
        // Returns early when nothing changes. With no selector yet, the flag is only stored;
        // getOrCreatePlayer applies it when it creates the selector and also uses it to choose the
        // buffer config.
        if (towerSdModeEnabled == enabled) return
        towerSdModeEnabled = enabled
        applyTrackSelectorConstraints()
    }

    /**
     * Builds on the selector's current parameters, so settings made elsewhere are kept.
     */
    private fun applyTrackSelectorConstraints() {
        val selector = trackSelector ?: return
        val parameters = selector.buildUponParameters()
            .setAllowVideoMixedMimeTypeAdaptiveness(true)
            .setAllowAudioMixedMimeTypeAdaptiveness(true)
            .apply {
                if (towerSdModeEnabled) {
                    // 854x480 is a 16:9 frame at 480 lines. Together with the 1.2 Mbps and 30 fps
                    // caps and the forced lowest bitrate, adaptive streams choose the smallest
                    // rendition that fits.
                    setMaxVideoSize(854, 480)
                    setMaxVideoBitrate(1_200_000)
                    setMaxVideoFrameRate(30)
                    setForceLowestBitrate(true)
                } else {
                    // Int.MAX_VALUE lifts the bitrate and frame-rate caps again.
                    clearVideoSizeConstraints()
                    setMaxVideoBitrate(Int.MAX_VALUE)
                    setMaxVideoFrameRate(Int.MAX_VALUE)
                    setForceLowestBitrate(false)
                }
            }
        selector.setParameters(parameters)
    }

    fun getOrCreatePlayer(): ExoPlayer {
        // The target depends on both the profile and the SD mode, so changing either one can cause
        // a rebuild.
        val targetBufferConfig = resolveBufferConfig(currentBufferProfile, towerSdModeEnabled)
        // When play() calls this, stopActiveStreamOnly has already cleared activeRequest, so a
        // changed buffer config rebuilds the player at that point. Calls made while a request is
        // active always get the existing instance.
        exoPlayer?.let { existing ->
            // Keep existing player if buffer config unchanged OR if currently streaming
            if (appliedBufferConfig == targetBufferConfig || _uiState.value.activeRequest != null) {
                return existing
            }
            // The listener is removed before release so that the released player no longer reports
            // into the shared state.
            existing.removeListener(playerListener)
            existing.release()
            exoPlayer = null
            trackSelector = null
        }

        // The selector must be stored in the field before applyTrackSelectorConstraints runs,
        // because that method reads the field.
        val selector = DefaultTrackSelector(context).also { trackSelector = it }
        applyTrackSelectorConstraints()

        // Example with SD mode: playback starts once 1.5 s is buffered (3 s after a rebuffer), and
        // loading keeps at least 15 s and stops at 35 s ahead. Time thresholds take priority over
        // the byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                targetBufferConfig.minBufferMs,
                targetBufferConfig.maxBufferMs,
                targetBufferConfig.bufferForPlaybackMs,
                targetBufferConfig.bufferForPlaybackAfterRebufferMs,
            )
            .setBackBuffer(targetBufferConfig.backBufferMs, /* retainBackBufferFromKeyframe= */ false)
            .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Every HTTP(S) load uses the shared OkHttp client and this user agent. DefaultDataSource
        // sends file and content URIs to local sources and everything else to OkHttp.
        val okHttpDataSourceFactory = OkHttpDataSource.Factory(streamHttpClient)
            .setUserAgent("MISANO/1.0 (Android; IPTV Player)")
        val dataSourceFactory = DefaultDataSource.Factory(
            context.applicationContext,
            okHttpDataSourceFactory,
        )
        // Constant-bitrate seeking lets files without a seek index still be seeked by estimation.
        // The TS flags relax keyframe and access-unit detection for transport streams.
        val extractorsFactory = DefaultExtractorsFactory()
            .setConstantBitrateSeekingEnabled(true)
            .setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
            )
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // Passing true with the audio attributes makes ExoPlayer manage audio focus, and
        // noisy-audio handling pauses playback when the output becomes noisy, for example when
        // headphones are unplugged.
        val player = ExoPlayer.Builder(context)
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // The listener is attached before the player is stored and before any media is set, so no
        // state change is missed.
        player.addListener(playerListener)
        exoPlayer = player
        appliedBufferConfig = targetBufferConfig
        return player
    }

    fun play(request: PlaybackRequest) {
        // A blank URL reports an error and returns before the current stream is stopped or the
        // player is touched.
        if (request.streamUrl.isBlank()) {
            _uiState.update {
                it.copy(
                    activeRequest = request,
                    isPlaying = false,
                    isBuffering = false,
                    errorMessage = "Invalid stream URL",
                )
            }
            return
        }
        // Stops the old stream first. This saves its progress through emitCurrentProgressNow and
        // clears activeRequest, which lets getOrCreatePlayer rebuild the player when the buffer
        // config has changed.
        stopActiveStreamOnly()
        // The per-request recovery flags start fresh, so the new stream gets its own fallback try
        // and its own format switch.
        triedFallbackUrl = false
        switchedFormatOnCurrentAttempt = false
        currentLoadedUrl = ""
        val player = getOrCreatePlayer()
        // Only network streams need the connectivity callback. It is registered once and stays
        // registered until release.
        if (!isLocalFileUri(request.streamUrl)) {
            registerNetworkCallback()
        }
        // Clear subtitle overrides and keep text tracks disabled for the new stream
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        // The track lists are emptied here and refilled by refreshAvailableTracks when the player
        // reports tracks or reaches READY.
        _uiState.update {
            it.copy(
                activeRequest = request,
                isPlaying = false,
                isBuffering = true,
                isEnded = false,
                currentPositionMs = request.startPositionMs,
                durationMs = 0L,
                videoTracks = emptyList(),
                audioTracks = emptyList(),
                subtitleTracks = emptyList(),
                errorMessage = null,
                isReconnecting = false,
                reconnectAttempt = 0,
            )
        }
        // The ticker is restarted after loading, because stopActiveStreamOnly cancelled the
        // previous one.
        loadUrlIntoPlayer(request.streamUrl, request.startPositionMs)
        startProgressTicker()
    }

    private fun loadUrlIntoPlayer(url: String, startPositionMs: Long) {
        val player = exoPlayer ?: return
        currentLoadedUrl = url
        val mediaUri = if (url.trim().startsWith("/")) {
            android.net.Uri.fromFile(File(url.trim()))
        } else {
            android.net.Uri.parse(url.trim())
        }
        val mediaItemBuilder = MediaItem.Builder().setUri(mediaUri)
        // The MIME hint lets the media source factory choose HLS, DASH or progressive loading from
        // the extension. With no hint, the format is left for ExoPlayer to work out.
        detectMimeType(url)?.let { mediaItemBuilder.setMimeType(it) }
        player.setMediaItem(
            mediaItemBuilder.build(),
            startPositionMs.coerceAtLeast(0L),
        )
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Called on every entry into STATE_BUFFERING. A watchdog is armed only for a live network
     * stream that has an alternate URL and has not switched yet on this attempt.
     */
    private fun scheduleLiveStallFormatSwitch() {
        val request = _uiState.value.activeRequest ?: return
        if (request.mediaType != MediaType.LIVE || isLocalFileUri(request.streamUrl) ||
            switchedFormatOnCurrentAttempt
        ) {
            return
        }
        val alternateUrl = resolveAlternateLiveUrl(request, currentLoadedUrl) ?: return
        // Entering buffering again restarts the 7.5 s countdown instead of stacking timers.
        stallWatchdogJob?.cancel()
        stallWatchdogJob = scope.launch {
            delay(LIVE_STALL_SWITCH_MS)
            val snapshot = _uiState.value
            val player = exoPlayer
            // Checks again after the delay, because by then the request may have changed,
            // onPlayerError may already have switched, or playback may have recovered.
            if (snapshot.activeRequest?.streamUrl != request.streamUrl ||
                switchedFormatOnCurrentAttempt ||
                player == null ||
                player.playbackState != Player.STATE_BUFFERING
            ) {
                return@launch
            }
            switchedFormatOnCurrentAttempt = true
            // Live streams start again at 0 on the alternate URL.
            loadUrlIntoPlayer(alternateUrl, startPositionMs = 0L)
        }
    }

    /**
     * Restarting from STATE_ENDED needs the explicit seek to 0, since play() alone leaves the
     * player at the end.
     */
    fun togglePlayPause() {
        val player = exoPlayer ?: return
        if (player.isPlaying) {
            player.pause()
        } else {
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0L)
            }
            player.play()
        }
    }

    /**
     * Keeps the loaded media and position, unlike stopActiveStreamOnly.
     */
    fun pause() {
        exoPlayer?.pause()
    }

    /**
     * Example: with a duration of 60_000, a request for 75_000 gives 60_000 and -2_000 gives 0. An
     * unknown duration (C.TIME_UNSET is negative) becomes 0, so only the lower bound applies, as
     * with live streams.
     */
    fun seekTo(positionMs: Long) {
        val player = exoPlayer ?: return
        val duration = player.duration.coerceAtLeast(0L)
        val clamped = if (duration > 0L) {
            positionMs.coerceIn(0L, duration)
        } else {
            positionMs.coerceAtLeast(0L)
        }
        player.seekTo(clamped)
        // The state is updated at once, so the UI shows the target before the ticker's next read.
        _uiState.update { it.copy(currentPositionMs = clamped) }
    }

    fun seekBy(deltaMs: Long) {
        val player = exoPlayer ?: return
        // seekTo does the clamping.
        seekTo(player.currentPosition + deltaMs)
    }

    /**
     * Changes only the player's gain; the system stream volume is left alone. A value of 0 counts
     * as muted.
     */
    fun setVolume(volume: Float) {
        val clamped = volume.coerceIn(0f, 1f)
        exoPlayer?.volume = clamped
        _uiState.update { state ->
            state.copy(volume = clamped, isMuted = clamped == 0f)
        }
    }

    /**
     * Steps the device's music stream volume up or down with the system volume UI, then mirrors
     * the result into the state as a fraction from 0 to 1.
     */
    fun adjustSystemVolume(increase: Boolean) {
        val direction = if (increase) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
        audioManager?.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            direction,
            AudioManager.FLAG_SHOW_UI,
        )
        // Example: level 7 of a maximum of 15 gives about 0.47. Without an AudioManager, max
        // becomes 10 and current equals max, so the state reads full volume.
        val max = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)?.coerceAtLeast(1) ?: 10
        val current = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: max
        val normalized = (current.toFloat() / max.toFloat()).coerceIn(0f, 1f)
        _uiState.update { it.copy(volume = normalized, isMuted = current == 0) }
    }

    /**
     * Muting keeps state.volume so that unmuting can restore it. A stored volume of 0 restores to
     * 1.
     */
    fun toggleMute() {
        val state = _uiState.value
        if (state.isMuted) {
            val restored = if (state.volume > 0f) state.volume else 1f
            exoPlayer?.volume = restored
            _uiState.update { it.copy(isMuted = false, volume = restored) }
        } else {
            exoPlayer?.volume = 0f
            _uiState.update { it.copy(isMuted = true) }
        }
    }

    /**
     * Auto clears any video override so adaptive selection resumes. Any other option is looked up
     * by its indices in the current track groups and pinned; a stale index returns without making
     * a change.
     */
    fun selectVideoTrack(option: TrackOption) {
        val player = exoPlayer ?: return
        val parametersBuilder = player.trackSelectionParameters.buildUpon()
        if (option.isAutoOrOff) {
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        } else {
            val group = player.currentTracks.groups.getOrNull(option.groupIndex) ?: return
            parametersBuilder.setOverrideForType(
                TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex),
            )
        }
        player.trackSelectionParameters = parametersBuilder.build()
        // The lists are rebuilt now so that isSelected reflects the choice. onTracksChanged
        // refreshes them again once the player applies it.
        refreshAvailableTracks()
    }

    /**
     * Off disables the whole text track type, and choosing a track enables it again. play() sets
     * it back to disabled for every new stream.
     */
    fun selectSubtitleTrack(option: TrackOption) {
        val player = exoPlayer ?: return
        val parametersBuilder = player.trackSelectionParameters.buildUpon()
        if (option.isAutoOrOff) {
            parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        } else {
            val group = player.currentTracks.groups.getOrNull(option.groupIndex) ?: return
            parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            parametersBuilder.setOverrideForType(
                TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex),
            )
        }
        player.trackSelectionParameters = parametersBuilder.build()
        refreshAvailableTracks()
    }

    /**
     * Restarts the active request through play(): live streams from 0, VOD from the last position
     * recorded in the state.
     */
    fun retryCurrentStream() {
        val request = _uiState.value.activeRequest ?: return
        val resumePosition = if (request.mediaType == MediaType.LIVE) {
            0L
        } else {
            _uiState.value.currentPositionMs
        }
        play(request.copy(startPositionMs = resumePosition))
    }

    /**
     * With clearRequest=false, activeRequest is kept, so the UI still knows what was playing after
     * the stop.
     */
    fun stopActiveStreamOnly(clearRequest: Boolean = true) {
        reconnectJob?.cancel()
        stallWatchdogJob?.cancel()
        progressJob?.cancel()
        // Must run before stop() and the state update below, because it reads the player position
        // and the activeRequest that are cleared there.
        emitCurrentProgressNow()
        exoPlayer?.apply {
            // Stopping and clearing the items keeps the player instance for the next play() to
            // reuse.
            playWhenReady = false
            stop()
            clearMediaItems()
        }
        _uiState.update {
            it.copy(
                activeRequest = if (clearRequest) null else it.activeRequest,
                isPlaying = false,
                isBuffering = false,
                isEnded = false,
                errorMessage = null,
                isReconnecting = false,
                reconnectAttempt = 0,
            )
        }
    }

    /**
     * The engine can still be used after this: the next play() builds a new player and registers
     * the callback again.
     */
    fun release() {
        stopActiveStreamOnly()
        unregisterNetworkCallback()
        exoPlayer?.let { player ->
            player.removeListener(playerListener)
            player.release()
        }
        exoPlayer = null
        trackSelector = null
    }

    /**
     * The counter goes up with each scheduled reconnect and is reset on READY or play(). Only the
     * VOD path in onPlayerError checks it against MAX_VOD_RECONNECT_ATTEMPTS.
     */
    private fun scheduleAutoReconnect(isLive: Boolean) {
        val nextAttempt = _uiState.value.reconnectAttempt + 1
        // During the wait the state shows buffering with no error. This keeps the STATE_IDLE
        // handler from clearing the flags and lets the network callback retry earlier.
        _uiState.update {
            it.copy(
                isReconnecting = true,
                isEnded = false,
                isBuffering = true,
                errorMessage = null,
                reconnectAttempt = nextAttempt,
            )
        }
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            // If play() runs in the meantime, stopActiveStreamOnly cancels this job before it
            // fires.
            delay(RECONNECT_INTERVAL_MS)
            val request = _uiState.value.activeRequest ?: return@launch
            val resumePosition = if (isLive || request.mediaType == MediaType.LIVE) {
                0L
            } else {
                _uiState.value.currentPositionMs
            }
            // Odd attempts use the alternate URL and even attempts use the primary; see
            // resolveReconnectUrl.
            val targetUrl = resolveReconnectUrl(request, nextAttempt)
            loadUrlIntoPlayer(targetUrl, resumePosition)
        }
    }

    /**
     * Reads the position by polling once per second while there is a player and a request. The
     * loop runs until progressJob is cancelled.
     */
    private fun startProgressTicker() {
        progressJob?.cancel()
        progressJob = scope.launch {
            var tick = 0
            while (true) {
                val player = exoPlayer
                val request = _uiState.value.activeRequest
                if (player != null && request != null) {
                    val position = player.currentPosition.coerceAtLeast(0L)
                    val duration = player.duration.coerceAtLeast(0L)
                    _uiState.update {
                        it.copy(
                            currentPositionMs = position,
                            durationMs = duration,
                        )
                    }
                    tick++
                    if (tick % 5 == 0 && request.mediaType != MediaType.LIVE && position > 5_000L) {
                        onProgressTick?.invoke(request, position, duration)
                    }
                }
                delay(1_000L)
            }
        }
    }

    /**
     * Follows the same rules as the ticker but reports at once, so stopping or switching does not
     * lose up to five seconds of progress.
     */
    private fun emitCurrentProgressNow() {
        val player = exoPlayer ?: return
        val request = _uiState.value.activeRequest ?: return
        if (request.mediaType == MediaType.LIVE) return
        val position = player.currentPosition.coerceAtLeast(0L)
        val duration = player.duration.coerceAtLeast(0L)
        if (position > 5_000L) {
            onProgressTick?.invoke(request, position, duration)
        }
    }

    /**
     * Rebuilds the three option lists from the player's current tracks. Video and subtitles each
     * get an added Auto or Off entry with indices -1, which the select methods treat as a reset.
     */
    private fun refreshAvailableTracks() {
        val player = exoPlayer ?: return
        val tracks = player.currentTracks
        val parameters = player.trackSelectionParameters
        val video = ArrayList<TrackOption>()
        val audio = ArrayList<TrackOption>()
        val subtitle = ArrayList<TrackOption>()
        // Auto counts as selected while no video override exists, so a concrete video row shows as
        // selected only when one has been pinned.
        val autoVideoSelected = parameters.overrides.none { (_, override) ->
            override.type == C.TRACK_TYPE_VIDEO
        }
        video += TrackOption("video_auto", "Auto", -1, -1, autoVideoSelected, isAutoOrOff = true)

        // A disabled text type outweighs any group selection when rows are marked as selected.
        val textRendererDisabled = C.TRACK_TYPE_TEXT in parameters.disabledTrackTypes
        var hasSelectedSubtitle = false

        tracks.groups.forEachIndexed { groupIndex, group ->
            when (group.type) {
                C.TRACK_TYPE_VIDEO -> {
                    for (trackIndex in 0 until group.length) {
                        // Unsupported formats are skipped, but the indices keep the player's own
                        // numbering so that overrides still line up.
                        if (!group.isTrackSupported(trackIndex)) continue
                        val format = group.getTrackFormat(trackIndex)
                        // Example: a height of 720 and a bitrate of 2_500_000 give "720p (2500
                        // kbps)"; without a height the label becomes "Track 2" for trackIndex 1.
                        val label = buildString {
                            if (format.height > 0) {
                                append(format.height).append("p")
                            } else {
                                append("Track ").append(trackIndex + 1)
                            }
                            if (format.bitrate > 0) {
                                append(" (").append(format.bitrate / 1_000).append(" kbps)")
                            }
                        }
                        val isSelected = group.isTrackSelected(trackIndex)
                        video += TrackOption(
                            id = "v_${groupIndex}_${trackIndex}",
                            label = label,
                            groupIndex = groupIndex,
                            trackIndex = trackIndex,
                            isSelected = isSelected && !autoVideoSelected,
                        )
                    }
                }
                C.TRACK_TYPE_AUDIO -> {
                    for (trackIndex in 0 until group.length) {
                        if (!group.isTrackSupported(trackIndex)) continue
                        val format = group.getTrackFormat(trackIndex)
                        // The language code is turned into a display name in the default locale,
                        // and blank names are dropped.
                        val language = format.language?.let {
                            Locale(it).displayLanguage
                        }?.takeIf { lang -> lang.isNotBlank() }
                        val channels = if (format.channelCount > 0) "${format.channelCount}ch" else ""
                        val formatLabel = format.label?.takeIf { lbl -> lbl.isNotBlank() }
                        // Example: no label, language English and 2 channels give "English • 2ch".
                        // With no parts at all, the fallback numbers the row by its position in
                        // the list.
                        val baseLabel = listOf(formatLabel, language, channels.takeIf { it.isNotBlank() })
                            .filterNotNull()
                            .distinct()
                            .joinToString(" • ")
                            .ifBlank { "Audio ${audio.size + 1}" }
                        val isSelected = group.isTrackSelected(trackIndex)
                        audio += TrackOption(
                            id = "a_${groupIndex}_${trackIndex}",
                            label = baseLabel,
                            groupIndex = groupIndex,
                            trackIndex = trackIndex,
                            isSelected = isSelected,
                        )
                    }
                }
                C.TRACK_TYPE_TEXT -> {
                    for (trackIndex in 0 until group.length) {
                        if (!group.isTrackSupported(trackIndex)) continue
                        val format = group.getTrackFormat(trackIndex)
                        val language = format.language?.let {
                            Locale(it).displayLanguage
                        }?.takeIf { lang -> lang.isNotBlank() }
                        val isSelected = !textRendererDisabled && group.isTrackSelected(trackIndex)
                        if (isSelected) hasSelectedSubtitle = true
                        val label = listOf(format.label?.takeIf { lbl -> lbl.isNotBlank() }, language)
                            .filterNotNull()
                            .distinct()
                            .joinToString(" • ")
                            .ifBlank { "Subtitle ${subtitle.size + 1}" }
                        subtitle += TrackOption(
                            id = "s_${groupIndex}_${trackIndex}",
                            label = label,
                            groupIndex = groupIndex,
                            trackIndex = trackIndex,
                            isSelected = isSelected,
                        )
                    }
                }
            }
        }

        // Off is inserted first and is selected whenever the text type is disabled or no text row
        // is selected.
        subtitle.add(
            0,
            TrackOption(
                id = "sub_off",
                label = "Off",
                groupIndex = -1,
                trackIndex = -1,
                isSelected = textRendererDisabled || !hasSelectedSubtitle,
                isAutoOrOff = true,
            ),
        )

        // Deduplicate audio labels by appending a numeric suffix for duplicates
        val labelCount = audio.groupingBy { it.label }.eachCount()
        val seen = mutableMapOf<String, Int>()
        // Example: two rows labelled "English • 2ch" become "English • 2ch (1)" and "English • 2ch
        // (2)" in list order, while unique labels stay as they are.
        val deduped = audio.map { option ->
            val total = labelCount[option.label] ?: 1
            if (total > 1) {
                val index = (seen[option.label] ?: 0) + 1
                seen[option.label] = index
                option.copy(label = "${option.label} ($index)")
            } else {
                option
            }
        }

        // Video rows are deduplicated by label, keeping the first, so renditions with the same
        // height and bitrate collapse into one and Auto stays at the top.
        _uiState.update {
            it.copy(
                videoTracks = video.distinctBy { opt -> opt.label },
                audioTracks = deduped,
                subtitleTracks = subtitle,
            )
        }
    }

    /**
     * Turns player events into state and drives recovery. The order of checks in onPlayerError
     * sets the recovery sequence.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    _uiState.update {
                        it.copy(isBuffering = true, isEnded = false)
                    }
                    // Each buffering episode can arm the live stall watchdog.
                    scheduleLiveStallFormatSwitch()
                }
                // Reaching READY ends any recovery: the pending reconnect and the watchdog stop,
                // the switch flag resets so a later stall may switch again, and the counter
                // returns to 0.
                Player.STATE_READY -> {
                    reconnectJob?.cancel()
                    stallWatchdogJob?.cancel()
                    switchedFormatOnCurrentAttempt = false
                    _uiState.update {
                        it.copy(
                            isBuffering = false,
                            isEnded = false,
                            durationMs = exoPlayer?.duration?.coerceAtLeast(0L) ?: 0L,
                            errorMessage = null,
                            isReconnecting = false,
                            reconnectAttempt = 0,
                        )
                    }
                    refreshAvailableTracks()
                }
                Player.STATE_ENDED -> {
                    stallWatchdogJob?.cancel()
                    val request = _uiState.value.activeRequest
                    // A live stream that ends is treated as dropped and reconnected when that is
                    // allowed; VOD is shown as ended.
                    if (request?.mediaType == MediaType.LIVE && autoReconnectEnabled) {
                        scheduleAutoReconnect(isLive = true)
                    } else {
                        _uiState.update {
                            it.copy(
                                isBuffering = false,
                                isPlaying = false,
                                isEnded = true,
                            )
                        }
                    }
                }
                Player.STATE_IDLE -> {
                    stallWatchdogJob?.cancel()
                    // While reconnecting, the buffering flags set by scheduleAutoReconnect are
                    // kept.
                    if (!_uiState.value.isReconnecting) {
                        _uiState.update { it.copy(isBuffering = false, isPlaying = false) }
                    }
                }
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            refreshAvailableTracks()
        }

        // Recovery order: with no request or a local file, show the error. A live stream tries one
        // alternate URL and then timed reconnects. Anything else tries the fallback URL once, then
        // up to MAX_VOD_RECONNECT_ATTEMPTS reconnects, then shows the error.
        override fun onPlayerError(error: PlaybackException) {
            stallWatchdogJob?.cancel()
            val request = _uiState.value.activeRequest
            if (request == null || isLocalFileUri(request.streamUrl)) {
                _uiState.update {
                    it.copy(
                        isPlaying = false,
                        isBuffering = false,
                        errorMessage = mapPlaybackError(error),
                        isReconnecting = false,
                    )
                }
                return
            }
            // Example: a live .m3u8 URL with no fallback fails, and its .ts form is loaded at
            // once. If that fails too, the switch flag is already set, so the next error goes to
            // scheduleAutoReconnect.
            if (request.mediaType == MediaType.LIVE && !switchedFormatOnCurrentAttempt) {
                val alternateUrl = resolveAlternateLiveUrl(request, currentLoadedUrl)
                if (!alternateUrl.isNullOrBlank()) {
                    switchedFormatOnCurrentAttempt = true
                    _uiState.update {
                        it.copy(
                            isBuffering = true,
                            errorMessage = null,
                            isReconnecting = false,
                        )
                    }
                    loadUrlIntoPlayer(alternateUrl, startPositionMs = 0L)
                    return
                }
            }
            // A live stream reaches this point after its one switch. Reconnect attempts for live
            // streams have no cap here.
            if (request.mediaType == MediaType.LIVE && autoReconnectEnabled) {
                scheduleAutoReconnect(isLive = true)
                return
            }
            val fallbackUrl = request.fallbackStreamUrl
            // Resumes at the request's start position rather than the current one.
            if (!triedFallbackUrl && !fallbackUrl.isNullOrBlank() && fallbackUrl != request.streamUrl) {
                triedFallbackUrl = true
                loadUrlIntoPlayer(fallbackUrl, startPositionMs = request.startPositionMs)
                return
            }
            // With a cap of 3, attempts 1 to 3 are scheduled, and the next error without reaching
            // READY shows the message.
            if (autoReconnectEnabled && _uiState.value.reconnectAttempt < MAX_VOD_RECONNECT_ATTEMPTS) {
                scheduleAutoReconnect(isLive = false)
                return
            }
            _uiState.update {
                it.copy(
                    isPlaying = false,
                    isBuffering = false,
                    errorMessage = mapPlaybackError(error),
                    isReconnecting = false,
                )
            }
        }
    }

    /**
     * Needs the network-state permission. An exception leaves the flag false, so a later play()
     * tries again.
     */
    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager?.registerNetworkCallback(request, networkCallback)
            networkCallbackRegistered = true
        } catch (e: Exception) {
            // ignore registration errors
        }
    }

    private fun unregisterNetworkCallback() {
        if (!networkCallbackRegistered) return
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // ignore
        }
        // The flag is cleared even if unregistering threw.
        networkCallbackRegistered = false
    }

    /**
     * Maps common error codes to fixed user messages. Other codes fall back to the exception's
     * message or its code name.
     */
    private fun mapPlaybackError(error: PlaybackException): String {
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            -> "Network connection lost while streaming"

            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            -> "Stream unavailable from server (${error.errorCodeName})"

            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "Downloaded file was not found on device"
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "Cannot read downloaded file on device"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            -> "Unsupported or invalid stream format"

            else -> error.localizedMessage ?: "Playback failed (${error.errorCodeName})"
        }
    }

    companion object {
        /**
         * The delay before each reconnect, the cap on VOD reconnects, and how long a live stream
         * may keep buffering before the format switch.
         */
        const val RECONNECT_INTERVAL_MS = 3_000L
        const val MAX_VOD_RECONNECT_ATTEMPTS = 3
        const val LIVE_STALL_SWITCH_MS = 7_500L

        /**
         * A leading slash counts as a local path, matching loadUrlIntoPlayer. The check ignores
         * case and surrounding whitespace.
         */
        fun isLocalFileUri(url: String): Boolean {
            val normalized = url.trim().lowercase(Locale.US)
            return normalized.startsWith("file://") ||
                normalized.startsWith("content://") ||
                normalized.startsWith("/")
        }

        /**
         * Tower SD mode uses a fixed, smaller buffer; otherwise the profile's durations apply.
         */
        fun resolveBufferConfig(
            profile: BufferProfile,
            towerSdMode: Boolean,
        ): BufferConfig = if (towerSdMode) {
            BufferConfig(
                minBufferMs = 15_000,
                maxBufferMs = 35_000,
                bufferForPlaybackMs = 1_500,
                bufferForPlaybackAfterRebufferMs = 3_000,
                backBufferMs = 5_000,
            )
        } else {
            // The back buffer is 5 s in both branches; only the forward thresholds come from the
            // profile.
            BufferConfig(
                minBufferMs = profile.minBufferMs,
                maxBufferMs = profile.maxBufferMs,
                bufferForPlaybackMs = profile.bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs = profile.bufferForPlaybackAfterRebufferMs,
                backBufferMs = 5_000,
            )
        }

        /**
         * Query and fragment are removed before the extension is checked, so "/a/b.m3u8?token=1"
         * counts as HLS. The ".m3u8/" case covers paths that continue after the playlist name.
         */
        fun detectMimeType(url: String): String? {
            val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
            return when {
                path.endsWith(".m3u8") || path.contains(".m3u8/") -> MimeTypes.APPLICATION_M3U8
                path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
                path.endsWith(".mp4") || path.endsWith(".m4v") -> MimeTypes.VIDEO_MP4
                path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
                path.endsWith(".mkv") -> MimeTypes.VIDEO_MATROSKA
                else -> null
            }
        }

        /**
         * Any extension it does not recognise is assumed to be SubRip, so this never returns null.
         */
        fun detectSubtitleMimeType(url: String): String {
            val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
            return when {
                path.endsWith(".vtt") -> MimeTypes.TEXT_VTT
                path.endsWith(".ass") || path.endsWith(".ssa") -> MimeTypes.TEXT_SSA
                path.endsWith(".ttml") || path.endsWith(".xml") -> MimeTypes.APPLICATION_TTML
                else -> MimeTypes.APPLICATION_SUBRIP
            }
        }

        /**
         * Swaps between the HLS and TS forms of the same path and keeps the query. Example:
         * "/live/a/b/42.m3u8?t=1" gives "/live/a/b/42.ts?t=1", and "/live/a/b/42" gives
         * "/live/a/b/42.m3u8". Anything else gives null.
         */
        fun deriveAlternateFormatUrl(url: String): String? {
            val normalized = url.trim()
            if (normalized.isEmpty()) return null
            val queryIndex = normalized.indexOf('?')
            val pathPart = if (queryIndex >= 0) normalized.substring(0, queryIndex) else normalized
            val queryPart = if (queryIndex >= 0) normalized.substring(queryIndex) else ""
            val lowerPath = pathPart.lowercase(Locale.US)
            return when {
                // dropLast works on the path in its original case, so the extension is replaced
                // whatever its case.
                lowerPath.endsWith(".m3u8") -> pathPart.dropLast(5) + ".ts" + queryPart
                lowerPath.endsWith(".ts") -> pathPart.dropLast(3) + ".m3u8" + queryPart
                lowerPath.contains("/live/") && !lowerPath.substringAfterLast('/').contains('.') -> {
                    "$pathPart.m3u8$queryPart"
                }
                else -> null
            }
        }

        /**
         * Picks the next URL from the one now loaded: first a fallback that differs from it, then
         * the primary if the player is on something else, then the derived format. Example: while
         * fallback F is loaded, F equals the base and is skipped, so the primary is returned.
         */
        fun resolveAlternateLiveUrl(request: PlaybackRequest, activeUrl: String): String? {
            val baseUrl = activeUrl.ifBlank { request.streamUrl }
            val explicitFallback = request.fallbackStreamUrl?.takeIf {
                it.isNotBlank() && it != baseUrl
            }
            if (explicitFallback != null) return explicitFallback
            if (baseUrl != request.streamUrl && request.streamUrl.isNotBlank()) {
                return request.streamUrl
            }
            return deriveAlternateFormatUrl(baseUrl)?.takeIf { it != baseUrl }
        }

        /**
         * Example with primary P and derived alternate A: attempts 1, 2 and 3 load A, P and A.
         * With no alternate, every attempt uses P.
         */
        fun resolveReconnectUrl(request: PlaybackRequest, attempt: Int): String {
            val alternate = request.fallbackStreamUrl?.takeIf {
                it.isNotBlank() && it != request.streamUrl
            } ?: deriveAlternateFormatUrl(request.streamUrl)
            return if (!alternate.isNullOrBlank() && alternate != request.streamUrl && attempt % 2 == 1) {
                alternate
            } else {
                request.streamUrl
            }
        }
    }
}
