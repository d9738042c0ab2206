package com.misano.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SignalCellularAlt
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.TowerSdFilter
import com.misano.app.data.model.VideoAspectMode
import com.misano.app.player.PlayerUiState
import com.misano.app.player.VarPlayerEngine
import com.misano.app.ui.components.MetaPill
import com.misano.app.ui.components.PackageList
import com.misano.app.ui.components.EmptyStatePanel
import com.misano.app.ui.components.SectionTopBar
import com.misano.app.ui.components.TvActionButton
import com.misano.app.ui.components.TvFilterChip
import com.misano.app.ui.components.TvFocusableSurface
import com.misano.app.ui.components.TvIconButton
import com.misano.app.ui.components.rememberTvImageRequest
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens
import com.misano.app.ui.theme.StatusAmber
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Sentinel ids of the two synthetic sidebar rows; no real category may use them. */
private const val LIVE_CAT_ALL = "__live_all__"
private const val LIVE_CAT_FAV = "__live_fav__"

/**
 * Live TV: a package sidebar (favourites, all, categories), the channel list of the selected
 * package and, beside it, the preview of the playing channel with the now/next guide of the
 * focused (or else the playing) channel.
 *
 * A click plays the channel in the preview with its package as the CH+/CH- list; with
 * [defaultFullscreenPlayer] set, or on a second click of the playing channel, the full-screen
 * player opens. With [isSdTower] the lists keep only the SD (tower internet) channels and their
 * packages. [onBack] leaves the screen, [onStopPlayback] stops the
 * preview and [onClearError] drops a failed channel.
 */
@Composable
fun LiveTvScreen(
    categories: List<CategoryItem>,
    channels: List<LiveChannel>,
    favoriteKeys: Set<String>,
    activeChannel: LiveChannel?,
    playerState: PlayerUiState,
    playerEngine: VarPlayerEngine,
    defaultFullscreenPlayer: Boolean,
    aspectMode: VideoAspectMode,
    isSdTower: Boolean,
    onStopPlayback: () -> Unit,
    onBack: () -> Unit,
    onPlayChannel: (LiveChannel, List<LiveChannel>) -> Unit,
    onClearError: () -> Unit,
    onOpenPlayer: () -> Unit,
    onToggleFav: (LiveChannel) -> Unit,
    onSyncCatalog: () -> Unit,
    epgByStreamId: Map<String, ChannelEpgInfo>,
    fetchSingleEpg: (String) -> Unit,
    onToggleTowerSd: () -> Unit,
) {
    val strings = LocalAppStrings.current
    val tokens = LocalMisaNoThemeTokens.current
    var selectedCategoryId by rememberSaveable { mutableStateOf(LIVE_CAT_ALL) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var focusedChannelId by remember { mutableStateOf<String?>(null) }

    BackHandler { onBack() }

    // Tower SD mode narrows both lists to the SD feeds before any package or search filter.
    val tierChannels = remember(channels, categories, isSdTower) {
        if (isSdTower) TowerSdFilter.filterChannels(channels, categories) else channels
    }
    val tierCategories = remember(categories, tierChannels, isSdTower) {
        if (isSdTower) TowerSdFilter.filterCategories(categories, tierChannels) else categories
    }
    val categoryNames = remember(categories) { categories.associate { it.categoryId to it.categoryName } }
    val countsByCategory = remember(tierChannels) { tierChannels.groupingBy { it.categoryId }.eachCount() }
    val favCount = remember(tierChannels, favoriteKeys) {
        tierChannels.count { favoriteKeys.contains("${MediaType.LIVE.id}:${it.streamId}") }
    }
    // The package of the selected row, before the search text: it is the CH+/CH- list.
    val packageChannels = remember(tierChannels, favoriteKeys, selectedCategoryId) {
        when (selectedCategoryId) {
            LIVE_CAT_ALL -> tierChannels
            LIVE_CAT_FAV -> tierChannels.filter { favoriteKeys.contains("${MediaType.LIVE.id}:${it.streamId}") }
            else -> tierChannels.filter { it.categoryId == selectedCategoryId }
        }
    }
    val visibleChannels = remember(packageChannels, searchQuery) {
        if (searchQuery.isBlank()) packageChannels
        else packageChannels.filter { it.name.contains(searchQuery, ignoreCase = true) }
    }
    val selectedCategoryName = when (selectedCategoryId) {
        LIVE_CAT_ALL -> strings.allCategories
        LIVE_CAT_FAV -> strings.favoritesOnly
        else -> categoryNames[selectedCategoryId] ?: strings.allCategories
    }

    // The guide follows the focused row, else the playing channel. The short wait lets D-pad
    // scrolling pass over rows without a request for each one.
    val epgChannel = visibleChannels.firstOrNull { it.streamId == focusedChannelId } ?: activeChannel
    LaunchedEffect(epgChannel?.streamId) {
        val id = epgChannel?.streamId ?: return@LaunchedEffect
        if (epgByStreamId[id] == null) {
            delay(300)
            fetchSingleEpg(id)
        }
    }

    val playChannel: (LiveChannel) -> Unit = { channel ->
        if (channel.streamId == activeChannel?.streamId && playerState.activeRequest != null) {
            onOpenPlayer()
        } else {
            onPlayChannel(channel, packageChannels)
            if (defaultFullscreenPlayer) onOpenPlayer()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        SectionTopBar(
            title = "${strings.liveTv} • $selectedCategoryName",
            onBack = onBack,
            searchQuery = searchQuery,
            onSearchChange = { searchQuery = it },
            searchPlaceholder = strings.searchChannels,
        )

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            PackageList(
                title = strings.categoriesMenu,
                sidebarTag = "live_categories_sidebar",
                favoritesLabel = strings.favoritesOnly,
                favoritesCount = favCount,
                favoritesId = LIVE_CAT_FAV,
                allLabel = strings.allCategories,
                allCount = tierChannels.size,
                allId = LIVE_CAT_ALL,
                categories = tierCategories,
                countsByCategory = countsByCategory,
                selectedId = selectedCategoryId,
                onSelect = { selectedCategoryId = it },
                tagPrefix = "live_cat",
            ) {
                TvFilterChip(
                    label = strings.towerInternetSd,
                    icon = Icons.Rounded.SignalCellularAlt,
                    selected = isSdTower,
                    onClick = onToggleTowerSd,
                    testTag = "live_tower_sd_filter",
                )
            }

            // Channel list
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .focusGroup(),
            ) {
                if (visibleChannels.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    ) {
                        EmptyStatePanel(
                            icon = Icons.Rounded.LiveTv,
                            message = if (isSdTower) strings.emptyTowerSdChannels else strings.emptyChannels,
                        )
                        // With no channels at all the catalogue may not have synced yet.
                        if (channels.isEmpty()) {
                            TvActionButton(
                                label = strings.refresh,
                                onClick = onSyncCatalog,
                                icon = Icons.Rounded.Refresh,
                                testTag = "live_sync_button",
                            )
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("live_channel_list"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        items(visibleChannels, key = { it.streamId }, contentType = { "channel_row" }) { channel ->
                            LiveChannelRow(
                                channel = channel,
                                qualityBadge = TowerSdFilter.qualityBadgeFor(channel.name, categoryNames[channel.categoryId], isSdTower),
                                isFavorite = favoriteKeys.contains("${MediaType.LIVE.id}:${channel.streamId}"),
                                isActive = channel.streamId == activeChannel?.streamId,
                                onClick = { playChannel(channel) },
                                onFocused = { focusedChannelId = channel.streamId },
                                onToggleFav = { onToggleFav(channel) },
                            )
                        }
                    }
                }
            }

            // Preview and guide
            Column(
                modifier = Modifier
                    .width(340.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                LivePreview(
                    activeChannel = activeChannel,
                    playerState = playerState,
                    playerEngine = playerEngine,
                    aspectMode = aspectMode,
                    onOpenPlayer = onOpenPlayer,
                    onStopPlayback = onStopPlayback,
                    onClearError = onClearError,
                )
                if (epgChannel != null) {
                    Text(
                        text = epgChannel.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    EpgNowNextPanel(epg = epgByStreamId[epgChannel.streamId])
                }
            }
        }
    }
}

/** One channel: the focusable row (logo, number, name, quality badge) and its favourite star. */
@Composable
private fun LiveChannelRow(
    channel: LiveChannel,
    qualityBadge: String,
    isFavorite: Boolean,
    isActive: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    onToggleFav: () -> Unit,
) {
    val strings = LocalAppStrings.current
    val tokens = LocalMisaNoThemeTokens.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TvFocusableSurface(
            onClick = onClick,
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { if (it.hasFocus) onFocused() },
            shape = tokens.cardShape,
            focusScale = 1.02f,
            testTag = "live_channel_${channel.streamId}",
        ) { _ ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isActive) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 56.dp, height = 40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    if (channel.logoUrl.isNotBlank()) {
                        AsyncImage(
                            model = rememberTvImageRequest(channel.logoUrl, width = 112, height = 80),
                            contentDescription = channel.name,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Icon(Icons.Rounded.LiveTv, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                }
                if (channel.streamNumber > 0) {
                    Text(
                        text = channel.streamNumber.toString(),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    text = channel.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                MetaPill(qualityBadge)
            }
        }
        TvIconButton(
            icon = if (isFavorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
            contentDescription = if (isFavorite) strings.removeFromFavorites else strings.addToFavorites,
            onClick = onToggleFav,
            tint = if (isFavorite) StatusAmber else MaterialTheme.colorScheme.onSurfaceVariant,
            tag = "live_fav_${channel.streamId}",
        )
    }
}

/**
 * The inline player: the hint while nothing plays, else the video with buffering, reconnecting
 * and error layers, and the full-screen and stop buttons.
 */
@Composable
private fun LivePreview(
    activeChannel: LiveChannel?,
    playerState: PlayerUiState,
    playerEngine: VarPlayerEngine,
    aspectMode: VideoAspectMode,
    onOpenPlayer: () -> Unit,
    onStopPlayback: () -> Unit,
    onClearError: () -> Unit,
) {
    val strings = LocalAppStrings.current
    val tokens = LocalMisaNoThemeTokens.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(tokens.tileShape)
            .background(Color.Black)
            .testTag("live_preview"),
        contentAlignment = Alignment.Center,
    ) {
        if (activeChannel == null) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Rounded.LiveTv, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
                Text(strings.selectChannelHint, color = Color.White, style = MaterialTheme.typography.titleSmall)
                Text(strings.selectChannelSubhint, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
            }
            return@Box
        }
        PlayerVideoSurface(
            engine = playerEngine,
            activeRequest = playerState.activeRequest,
            aspectMode = aspectMode,
            subtitleSettings = null,
            modifier = Modifier.fillMaxSize(),
        )
        val error = playerState.errorMessage
        when {
            error != null -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            ) {
                Text(error, color = Color.White, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TvActionButton(
                        label = strings.retry,
                        onClick = { playerEngine.retryCurrentStream() },
                        icon = Icons.Rounded.Refresh,
                        testTag = "live_preview_retry",
                    )
                    TvIconButton(
                        icon = Icons.Rounded.Close,
                        contentDescription = strings.cancel,
                        onClick = onClearError,
                        tag = "live_preview_clear_error",
                    )
                }
            }
            playerState.isReconnecting -> Text(
                text = "${strings.reconnecting} (${playerState.reconnectAttempt})",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(8.dp),
            )
            playerState.isBuffering -> CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
        if (error == null) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                TvIconButton(
                    icon = Icons.Rounded.Fullscreen,
                    contentDescription = strings.fullscreen,
                    onClick = onOpenPlayer,
                    tag = "live_fullscreen_button",
                )
                TvIconButton(
                    icon = Icons.Rounded.Close,
                    contentDescription = strings.cancel,
                    onClick = onStopPlayback,
                    tag = "live_stop_button",
                )
            }
        }
    }
}

/**
 * Now and next of a channel's guide, with the elapsed part of the current programme; the
 * "unavailable" line when the guide has neither.
 */
@Composable
internal fun EpgNowNextPanel(epg: ChannelEpgInfo?, modifier: Modifier = Modifier) {
    val strings = LocalAppStrings.current
    val tokens = LocalMisaNoThemeTokens.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(tokens.cardShape)
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp)
            .testTag("epg_now_next"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (epg == null || !epg.hasAnyProgram) {
            Text(strings.epgUnavailable, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        epg.currentProgram?.let { now ->
            Text(
                text = "${strings.epgNowPlaying} • ${formatEpgTime(now.startEpochSeconds)} - ${formatEpgTime(now.endEpochSeconds)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(now.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface)
            LinearProgressIndicator(
                progress = { epg.progressFraction() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
            )
            if (now.description.isNotBlank()) {
                Text(
                    text = now.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        epg.nextProgram?.let { next ->
            Text(
                text = "${strings.epgUpNext} • ${formatEpgTime(next.startEpochSeconds)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(next.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/** A guide time as local HH:mm. */
internal fun formatEpgTime(epochSeconds: Long): String =
    SimpleDateFormat("HH:mm", Locale.US).format(Date(epochSeconds * 1000))
