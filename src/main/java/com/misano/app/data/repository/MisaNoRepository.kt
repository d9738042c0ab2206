/*
 * Keeps the app's catalog, session and user data in one place, between the screens and three
 * sources: the DAO, the preferences store and the IPTV and match-schedule network clients. A login
 * call authenticates, picks where the session lives (persisted preferences or an in-memory flow)
 * and may clear or fill the catalog tables. syncAllCatalog then pulls live, movie and series lists
 * into the DAO under a mutex, and the observable flows re-emit those tables as domain models.
 * Match fixtures, match broadcasters and short EPG data are held in plain in-memory maps with
 * time-based reuse. Until a session is authenticated, syncAllCatalog returns only an error, and
 * the details and EPG calls fall back to local or null results.
 */
package com.misano.app.data.repository

import android.content.Context
import com.misano.app.data.download.MediaDownloadManager
import com.misano.app.data.local.DownloadEntity
import com.misano.app.data.local.FavoriteEntity
import com.misano.app.data.local.LiveCategoryEntity
import com.misano.app.data.local.LiveChannelEntity
import com.misano.app.data.local.PreferencesRepository
import com.misano.app.data.local.SeriesCategoryEntity
import com.misano.app.data.local.SeriesItemEntity
import com.misano.app.data.local.MisaNoDao
import com.misano.app.data.local.VodCategoryEntity
import com.misano.app.data.local.VodMovieEntity
import com.misano.app.data.local.WatchProgressEntity
import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.AppAccentColor
import com.misano.app.data.model.AppLanguage
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.AppThemeStyle
import com.misano.app.data.model.BufferProfile
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.ConnectionMode
import com.misano.app.data.model.DownloadItem
import com.misano.app.data.model.DownloadStatus
import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.LiveStreamFormat
import com.misano.app.data.model.MatchFixture
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.MovieDetails
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.ServerProbeResult
import com.misano.app.data.model.SubtitleBackground
import com.misano.app.data.model.SubtitleColor
import com.misano.app.data.model.SubtitleFontFamily
import com.misano.app.data.model.SubtitleFontSize
import com.misano.app.data.model.ThemePreset
import com.misano.app.data.model.VideoAspectMode
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.data.remote.ApiErrorCode
import com.misano.app.data.remote.ApiResult
import com.misano.app.data.remote.IptvNetworkClient
import com.misano.app.data.remote.MatchScheduleClient
import com.misano.app.data.remote.XtreamParser
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Both network clients default to fresh instances, so callers pass only the context, the DAO and
 * the preferences unless they substitute clients.
 */
class MisaNoRepository(
    context: Context,
    private val dao: MisaNoDao,
    private val preferences: PreferencesRepository,
    internal val networkClient: IptvNetworkClient = IptvNetworkClient(),
    private val matchScheduleClient: MatchScheduleClient = MatchScheduleClient()
) {
    /**
     * Makes concurrent syncAllCatalog calls run one after another, so the freshness check, the
     * table writes and the timestamp update of one call never interleave with another.
     */
    private val syncMutex = Mutex()
    /**
     * Keyed by day offset; each value pairs the fetch time in epoch ms with the fixtures. Entries
     * are overwritten on refetch and never removed here.
     */
    private val matchCache = mutableMapOf<Int, Pair<Long, List<MatchFixture>>>()
    /**
     * Set by a login without remembered credentials, cleared by logout and updated by
     * updateSessionSyncTimestamp; null whenever the persisted session should be the one used.
     */
    private val ephemeralSession = MutableStateFlow<AccountSession?>(null)
    /**
     * Built with the application context, so the manager does not keep whatever narrower context
     * was passed in.
     */
    val downloadManager = MediaDownloadManager(context.applicationContext, dao)

    val settingsFlow: Flow<AppSettings> = preferences.settingsFlow
    val matchReminderIdsFlow: Flow<Set<String>> = preferences.matchReminderIdsFlow

    /**
     * The in-memory session wins over the persisted one. It is only non-null when the user chose
     * not to remember credentials, so that login never reaches storage-backed reads. With neither,
     * an empty (unauthenticated) session is emitted.
     */
    val sessionFlow: Flow<AccountSession> = combine(
        preferences.sessionFlow,
        ephemeralSession
    ) { persisted, ephemeral ->
        ephemeral ?: persisted ?: AccountSession()
    }

    /**
     * The list index stored at sync time is not copied into CategoryItem; the order seen here is
     * the order the DAO query returns.
     */
    val liveCategoriesFlow: Flow<List<CategoryItem>> = dao.observeLiveCategories().map { list ->
        list.map { CategoryItem(it.categoryId, it.categoryName) }
    }

    val liveChannelsFlow: Flow<List<LiveChannel>> = dao.observeAllLiveChannels().map { list ->
        list.map { it.toDomain() }
    }

    val vodCategoriesFlow: Flow<List<CategoryItem>> = dao.observeVodCategories().map { list ->
        list.map { CategoryItem(it.categoryId, it.categoryName) }
    }

    val moviesFlow: Flow<List<VodMovie>> = dao.observeAllMovies().map { list ->
        list.map { it.toDomain() }
    }

    val seriesCategoriesFlow: Flow<List<CategoryItem>> = dao.observeSeriesCategories().map { list ->
        list.map { CategoryItem(it.categoryId, it.categoryName) }
    }

    val seriesFlow: Flow<List<SeriesItem>> = dao.observeAllSeries().map { list ->
        list.map { it.toDomain() }
    }

    /**
     * Unlike the other flows, favorites are handed out as stored entities with no domain mapping.
     */
    val favoritesFlow: Flow<List<FavoriteEntity>> = dao.observeFavorites()

    val watchProgressFlow: Flow<List<WatchProgress>> = dao.observeWatchProgress().map { list ->
        list.map { it.toDomain() }
    }

    val downloadsFlow: Flow<List<DownloadItem>> = dao.observeDownloads().map { list ->
        list.map { it.toDomain() }
    }

    /**
     * Straight delegation; nothing is stored from the probe result.
     */
    suspend fun probeServer(serverUrl: String): ServerProbeResult = networkClient.probeServer(serverUrl)

    suspend fun loginXtream(
        serverUrl: String,
        username: String,
        password: String,
        rememberCredentials: Boolean
    ): ApiResult<AccountSession> {
        // Read before authenticating so the new account can be compared with the one in use. An
        // unauthenticated state still yields the default AccountSession here.
        val previousSession = sessionFlow.first()
        val result = networkClient.authenticateXtream(
            rawServerUrl = serverUrl,
            username = username,
            password = password
        )
        // On an error result nothing changes: the session, the in-memory flow and the catalog stay
        // as they were, and the error is returned.
        if (result is ApiResult.Success) {
            // Clear the cached catalog when switching to a different account.
            val sameAccount = previousSession.username == result.data.username &&
                previousSession.serverUrl == result.data.serverUrl
            if (!sameAccount) {
                dao.clearAllServerCatalog()
            }
            // With remembered credentials the in-memory value is dropped, so sessionFlow shows the
            // persisted session; otherwise this value wins in sessionFlow.
            ephemeralSession.value = if (rememberCredentials) null else result.data
            preferences.saveSession(result.data, rememberCredentials)
        }
        return result
    }

    /**
     * Unlike loginXtream, there is no account comparison and no catalog clearing; the playlist is
     * merged through the incremental sync calls.
     */
    suspend fun loginM3u(
        m3uUrl: String,
        rememberCredentials: Boolean
    ): ApiResult<AccountSession> {
        // A failed download returns before any table, session or preference is touched.
        val playlistResult = networkClient.fetchM3uPlaylist(m3uUrl)
        val playlist = when (playlistResult) {
            is ApiResult.Success -> playlistResult.data
            is ApiResult.Error -> return playlistResult
        }
        // Each category gets its position in the playlist list as the third constructor argument,
        // so 0 for the first category, 1 for the next, and so on.
        dao.syncLiveCatalogIncremental(
            playlist.liveCategories.mapIndexed { index, category ->
                LiveCategoryEntity(category.categoryId, category.categoryName, index)
            },
            playlist.liveChannels.map { it.toEntity() }
        )
        dao.syncVodCatalogIncremental(
            playlist.vodCategories.mapIndexed { index, category ->
                VodCategoryEntity(category.categoryId, category.categoryName, index)
            },
            playlist.vodMovies.map { it.toEntity() }
        )
        val session = AccountSession(
            serverUrl = m3uUrl.trim(),
            connectionMode = ConnectionMode.M3U_PLAYLIST,
            m3uUrl = m3uUrl.trim(),
            status = "Active",
            serverProtocol = if (m3uUrl.trim().startsWith("https", ignoreCase = true)) "https" else "http",
            lastSyncEpochMs = System.currentTimeMillis()
        )
        ephemeralSession.value = if (rememberCredentials) null else session
        preferences.saveSession(session, rememberCredentials)
        return ApiResult.Success(session)
    }

    /**
     * The early returns inside withLock leave the lambda, and withLock releases the mutex on that
     * path too.
     */
    suspend fun syncAllCatalog(forceRefresh: Boolean = false): ApiResult<SyncSummary> = syncMutex.withLock {
        val session = sessionFlow.first()
        val settings = settingsFlow.first()
        // Order matters: an unauthenticated session reports bad credentials before the expiry
        // check is reached.
        if (!session.isAuthenticated) {
            return ApiResult.Error(ApiErrorCode.INVALID_CREDENTIALS)
        }
        if (session.isExpired) {
            return ApiResult.Error(ApiErrorCode.SUBSCRIPTION_EXPIRED)
        }
        val now = System.currentTimeMillis()
        // Reads the first value of each count flow from the DAO; zero rows in all three means
        // nothing is cached yet.
        val hasExistingCatalog = (liveCountFlow.first() + moviesCountFlow.first() + seriesCountFlow.first()) > 0
        // Skips the network only when every condition holds. Example: last sync 10 minutes ago
        // with rows present returns the cached summary; 20 minutes ago, forceRefresh, no rows, or
        // a lastSyncEpochMs of 0 all lead to a full sync.
        if (
            !forceRefresh &&
            hasExistingCatalog &&
            session.lastSyncEpochMs > 0L &&
            now - session.lastSyncEpochMs < AUTO_SYNC_MIN_INTERVAL_MS
        ) {
            // The counts are read again from the DAO, and syncedAtMs reports the old sync time,
            // not now.
            return ApiResult.Success(
                SyncSummary(
                    liveCount = liveCountFlow.first(),
                    moviesCount = moviesCountFlow.first(),
                    seriesCount = seriesCountFlow.first(),
                    syncedAtMs = session.lastSyncEpochMs
                )
            )
        }
        // M3U sessions download the whole playlist again with the stored URL; a failure returns
        // before any write or timestamp change.
        if (session.connectionMode == ConnectionMode.M3U_PLAYLIST) {
            val playlistResult = networkClient.fetchM3uPlaylist(session.m3uUrl)
            val playlist = when (playlistResult) {
                is ApiResult.Success -> playlistResult.data
                is ApiResult.Error -> return playlistResult
            }
            dao.syncLiveCatalogIncremental(
                playlist.liveCategories.mapIndexed { index, category ->
                    LiveCategoryEntity(category.categoryId, category.categoryName, index)
                },
                playlist.liveChannels.map { it.toEntity() }
            )
            dao.syncVodCatalogIncremental(
                playlist.vodCategories.mapIndexed { index, category ->
                    VodCategoryEntity(category.categoryId, category.categoryName, index)
                },
                playlist.vodMovies.map { it.toEntity() }
            )
            // The timestamp moves only after both table writes have finished. seriesCount is 0
            // because this branch writes no series.
            val syncTime = System.currentTimeMillis()
            updateSessionSyncTimestamp(syncTime)
            return ApiResult.Success(
                SyncSummary(
                    liveCount = playlist.liveChannels.size,
                    moviesCount = playlist.vodMovies.size,
                    seriesCount = 0,
                    syncedAtMs = syncTime
                )
            )
        }
        // All six requests run in parallel. An ApiResult.Error is a normal value, but an exception
        // thrown in any async block makes coroutineScope cancel the others and rethrow.
        return coroutineScope {
            val liveCategoriesDeferred = async { networkClient.fetchLiveCategories(session) }
            val liveStreamsDeferred = async { networkClient.fetchLiveStreams(session, settings.liveStreamFormat) }
            val vodCategoriesDeferred = async { networkClient.fetchVodCategories(session) }
            val vodStreamsDeferred = async { networkClient.fetchVodStreams(session) }
            val seriesCategoriesDeferred = async { networkClient.fetchSeriesCategories(session) }
            val seriesListDeferred = async { networkClient.fetchSeriesList(session) }

            val liveCategories = liveCategoriesDeferred.await()
            val liveStreams = liveStreamsDeferred.await()
            val vodCategories = vodCategoriesDeferred.await()
            val vodStreams = vodStreamsDeferred.await()
            val seriesCategories = seriesCategoriesDeferred.await()
            val seriesList = seriesListDeferred.await()

            // Each catalog branch is stored independently; only fail when all three stream lists failed.
            if (liveStreams is ApiResult.Error && vodStreams is ApiResult.Error && seriesList is ApiResult.Error) {
                return@coroutineScope liveStreams
            }

            // A failed category request becomes an empty list, which is still passed to the DAO
            // when that branch's streams succeed.
            val liveCats = (liveCategories as? ApiResult.Success)?.data.orEmpty()
            val liveStr = (liveStreams as? ApiResult.Success)?.data.orEmpty()
            // A failed or empty stream list skips the write, so that branch keeps whatever it
            // stored before.
            if (liveStreams is ApiResult.Success && liveStr.isNotEmpty()) {
                dao.syncLiveCatalogIncremental(
                    liveCats.mapIndexed { idx, c -> LiveCategoryEntity(c.categoryId, c.categoryName, idx) },
                    liveStr.map { it.toEntity() }
                )
            }

            val vodCats = (vodCategories as? ApiResult.Success)?.data.orEmpty()
            val movies = (vodStreams as? ApiResult.Success)?.data.orEmpty()
            if (vodStreams is ApiResult.Success && movies.isNotEmpty()) {
                dao.syncVodCatalogIncremental(
                    vodCats.mapIndexed { idx, c -> VodCategoryEntity(c.categoryId, c.categoryName, idx) },
                    movies.map { it.toEntity() }
                )
            }

            val seriesCats = (seriesCategories as? ApiResult.Success)?.data.orEmpty()
            val series = (seriesList as? ApiResult.Success)?.data.orEmpty()
            if (seriesList is ApiResult.Success && series.isNotEmpty()) {
                dao.syncSeriesCatalogIncremental(
                    seriesCats.mapIndexed { idx, c -> SeriesCategoryEntity(c.categoryId, c.categoryName, idx) },
                    series.map { it.toEntity() }
                )
            }

            // The timestamp is updated even when one or two branches failed. Failed branches count
            // as 0 in the summary, not as their stored row counts.
            val syncTime = System.currentTimeMillis()
            updateSessionSyncTimestamp(syncTime)
            ApiResult.Success(
                SyncSummary(
                    liveCount = liveStr.size,
                    moviesCount = movies.size,
                    seriesCount = series.size,
                    syncedAtMs = syncTime
                )
            )
        }
    }

    /**
     * copy runs only when an in-memory session exists; a null stays null, and the persisted
     * session is updated through preferences either way.
     */
    private suspend fun updateSessionSyncTimestamp(syncedAt: Long) {
        ephemeralSession.value = ephemeralSession.value?.copy(lastSyncEpochMs = syncedAt)
        preferences.updateLastSync(syncedAt)
    }

    /**
     * Declared after syncAllCatalog but read by it only at call time, after construction, so the
     * order of declaration has no effect.
     */
    val liveCountFlow: Flow<Int> = dao.observeLiveCount()
    val moviesCountFlow: Flow<Int> = dao.observeMoviesCount()
    val seriesCountFlow: Flow<Int> = dao.observeSeriesCount()
    val favoritesCountFlow: Flow<Int> = dao.observeFavoritesCount()
    val watchProgressCountFlow: Flow<Int> = dao.observeWatchProgressCount()
    val downloadsCountFlow: Flow<Int> = dao.observeDownloadsCount()

    /**
     * Only Xtream sessions fetch details; any other mode gets a details object built just from the
     * movie it already has. getSeriesDetails below follows the same rule.
     */
    suspend fun getMovieDetails(movie: VodMovie): ApiResult<MovieDetails> {
        val session = sessionFlow.first()
        return if (session.connectionMode == ConnectionMode.XTREAM_API) {
            networkClient.fetchMovieDetails(session, movie)
        } else {
            ApiResult.Success(MovieDetails(movie = movie))
        }
    }

    suspend fun getSeriesDetails(series: SeriesItem): ApiResult<SeriesDetails> {
        val session = sessionFlow.first()
        return if (session.connectionMode == ConnectionMode.XTREAM_API) {
            networkClient.fetchSeriesDetails(session, series)
        } else {
            ApiResult.Success(SeriesDetails(series = series))
        }
    }

    /**
     * Produces the other stream format for a live channel to try after playback fails, or null
     * when none can be derived.
     */
    suspend fun buildFallbackLiveUrl(channel: LiveChannel): String? {
        val currentPath = channel.streamUrl
            .substringBefore('?')
            .lowercase()
        val session = sessionFlow.first()
        return if (session.connectionMode == ConnectionMode.XTREAM_API) {
            // For Xtream the URL is rebuilt from the session credentials and stream id; only the
            // old extension is used, picking HLS after ".ts" and MPEG_TS for anything else.
            val alternateFormat = if (currentPath.endsWith(".ts")) LiveStreamFormat.HLS else LiveStreamFormat.MPEG_TS
            XtreamParser.buildLiveStreamUrl(
                baseUrl = session.serverUrl,
                username = session.username,
                password = session.password,
                streamId = channel.streamId,
                format = alternateFormat
            )
        } else if (currentPath.endsWith(".ts")) {
            channel.streamUrl.replace(Regex("\\.ts(?=\\?|$)", RegexOption.IGNORE_CASE), ".m3u8")
        } else if (currentPath.endsWith(".m3u8")) {
            channel.streamUrl.replace(Regex("\\.m3u8(?=\\?|$)", RegexOption.IGNORE_CASE), ".ts")
        } else {
            // Non-Xtream URLs with any other extension have no alternative.
            null
        }
    }

    companion object {
        /**
         * Fixtures are reused for 2 minutes, a sync is skipped within 15 minutes of the last one,
         * and EPG data is reused for 5 minutes.
         */
        private const val MATCH_CACHE_TTL_MS: Long = 120_000L
        private const val AUTO_SYNC_MIN_INTERVAL_MS: Long = 15 * 60 * 1000L
        private const val EPG_CACHE_TTL_MS = 5L * 60_000L
    }

    suspend fun fetchMatches(dayOffset: Int, forceRefresh: Boolean = false): ApiResult<List<MatchFixture>> {
        val now = System.currentTimeMillis()
        val cached = matchCache[dayOffset]
        // Example: fixtures fetched at time t are returned as they are at t+90s and fetched again
        // at t+130s; forceRefresh always fetches.
        if (!forceRefresh && cached != null && (now - cached.first) < MATCH_CACHE_TTL_MS) {
            return ApiResult.Success(cached.second)
        }
        val result = matchScheduleClient.fetchMatchesForDateOffset(dayOffset)
        if (result is ApiResult.Success) {
            // Fill in broadcaster lists already known from earlier lookups.
            val enriched = result.data.map { match ->
                val known = matchBroadcasterCache[match.id]
                if (match.broadcastChannels.isEmpty() && known?.isNotEmpty() == true) {
                    match.copy(broadcastChannels = known)
                } else match
            }
            matchCache[dayOffset] = now to enriched
            return ApiResult.Success(enriched)
        }
        // On a failed fetch a cached list of any age is returned as success; the error surfaces
        // only when this day was never cached.
        if (cached != null) {
            return ApiResult.Success(cached.second)
        }
        return result
    }

    /**
     * Broadcasters are cached with no expiry. Only non-empty lists are stored, so an empty answer
     * is asked for again on the next call.
     */
    suspend fun fetchMatchBroadcasters(matchId: String): List<String> {
        val cached = matchBroadcasterCache[matchId]
        if (cached != null) return cached
        val list = matchScheduleClient.fetchMatchBroadcasters(matchId)
        if (list.isNotEmpty()) matchBroadcasterCache[matchId] = list
        return list
    }

    /**
     * Filled only by fetchMatchBroadcasters and read by fetchMatches; neither logout nor any other
     * method here clears it.
     */
    private val matchBroadcasterCache = mutableMapOf<String, List<String>>()

    /**
     * Ids carry a "movie_" prefix here and "ep_" for episodes, so a movie and an episode sharing a
     * numeric id still get distinct download ids.
     */
    fun startMovieDownload(movie: VodMovie) {
        if (!movie.isDownloadable()) return
        downloadManager.startOrResumeDownload(
            downloadId = "movie_${movie.streamId}",
            contentId = movie.streamId,
            mediaType = MediaType.MOVIE,
            title = movie.name,
            subtitle = movie.year,
            posterUrl = movie.posterUrl,
            sourceUrl = movie.streamUrl,
            containerExtension = movie.containerExtension
        )
    }

    /**
     * Example subtitle: season 1, episode 3, titled "Pilot", gives "S1 E3 • Pilot"; a blank
     * episode thumbnail falls back to the series cover.
     */
    fun startEpisodeDownload(series: SeriesItem, episode: EpisodeItem) {
        if (!episode.isDownloadable) return
        downloadManager.startOrResumeDownload(
            downloadId = "ep_${episode.episodeId}",
            contentId = episode.episodeId,
            mediaType = MediaType.SERIES,
            title = series.name,
            subtitle = "S${episode.seasonNumber} E${episode.episodeNumber} • ${episode.title}",
            posterUrl = episode.thumbnailUrl.ifBlank { series.coverUrl },
            sourceUrl = episode.streamUrl,
            containerExtension = episode.containerExtension
        )
    }

    /**
     * These three pass the id straight to the download manager; the downloadsFlow reflects the
     * result through the DAO.
     */
    fun pauseDownload(downloadId: String) = downloadManager.pauseDownload(downloadId)

    fun resumeDownload(downloadId: String) = downloadManager.resumeDownload(downloadId)

    fun deleteDownload(downloadId: String) = downloadManager.deleteDownload(downloadId)

    /**
     * Favorites are keyed by content id plus media type id, so the same id under two media types
     * counts as two entries.
     */
    suspend fun toggleFavorite(
        contentId: String,
        mediaType: MediaType,
        title: String,
        posterUrl: String,
        categoryId: String = "",
        extraUrl: String = "",
        containerExtension: String = ""
    ) {
        // On removal, the title, poster and other arguments are ignored; they matter only when
        // adding.
        val isFav = dao.isFavorite(contentId, mediaType.id)
        if (!isFav) {
            dao.upsertFavorite(
                FavoriteEntity(
                    contentId = contentId,
                    mediaType = mediaType.id,
                    title = title,
                    posterUrl = posterUrl,
                    categoryId = categoryId,
                    extraUrl = extraUrl,
                    containerExtension = containerExtension,
                    addedAtMs = System.currentTimeMillis()
                )
            )
        } else {
            dao.deleteFavorite(contentId, mediaType.id)
        }
    }

    suspend fun removeFavorite(contentId: String, mediaType: MediaType) {
        dao.deleteFavorite(contentId, mediaType.id)
    }

    suspend fun saveWatchProgress(progress: WatchProgress) {
        // Live progress ne store nahi karte — sirf VOD/series (movies & episodes) ke liye
        if (progress.mediaType == MediaType.LIVE) return
        // Positions under 5 seconds are dropped without touching any stored row: 4,999 ms is
        // ignored and 5,000 ms is saved.
        if (progress.positionMs < 5_000L) {
            return
        }
        // updatedAtMs is stamped here at save time; any updatedAtMs inside the passed progress is
        // not used.
        dao.upsertWatchProgress(
            WatchProgressEntity(
                contentId = progress.contentId,
                mediaType = progress.mediaType.id,
                title = progress.title,
                posterUrl = progress.posterUrl,
                streamUrl = progress.streamUrl,
                positionMs = progress.positionMs,
                durationMs = progress.durationMs,
                seasonNumber = progress.seasonNumber,
                episodeNumber = progress.episodeNumber,
                episodeId = progress.episodeId,
                episodeTitle = progress.episodeTitle,
                updatedAtMs = System.currentTimeMillis()
            )
        )
    }

    /**
     * Returns null when no row exists for that id and media type.
     */
    suspend fun getWatchProgress(contentId: String, mediaType: MediaType): WatchProgress? {
        val entity = dao.getWatchProgress(contentId, mediaType.id)
        return entity?.toDomain()
    }

    suspend fun removeWatchProgress(contentId: String, mediaType: MediaType) {
        dao.deleteWatchProgress(contentId, mediaType.id)
    }

    // ── EPG ────────────────────────────────────────────────────────────────
    // Short EPG for a live channel, cached per stream id for a short time.
    private val epgCache = mutableMapOf<String, ChannelEpgInfo>()

    suspend fun fetchChannelEpg(streamId: String): ChannelEpgInfo? {
        val now = System.currentTimeMillis()
        val cached = epgCache[streamId]
        // The cache is checked before the session, so a fresh entry is returned whatever the
        // current connection mode.
        if (cached != null && (now - cached.fetchedAtMs) < EPG_CACHE_TTL_MS) return cached
        val session = sessionFlow.first()
        // Only authenticated Xtream sessions can fetch EPG; M3U sessions get null.
        if (session.connectionMode != ConnectionMode.XTREAM_API || !session.isAuthenticated) return null
        return when (val result = networkClient.fetchShortEpg(session, streamId)) {
            is ApiResult.Success -> {
                epgCache[streamId] = result.data
                result.data
            }
            is ApiResult.Error -> epgCache[streamId] // fall back to the last cached value, if any
        }
    }

    /**
     * Drops the in-memory session first, so sessionFlow falls back to whatever preferences hold
     * until clearSession runs. Match and broadcaster caches are left as they are.
     */
    suspend fun logout() {
        ephemeralSession.value = null
        epgCache.clear()
        // Clear the cached catalog on every logout.
        dao.clearAllServerCatalog()
        preferences.clearSession()
    }

    /**
     * Each setter only writes to preferences; settingsFlow emits the change, and syncAllCatalog
     * reads liveStreamFormat from it on its next full Xtream sync.
     */
    suspend fun setLanguage(language: AppLanguage) = preferences.setLanguage(language)
    suspend fun setDarkMode(enabled: Boolean) = preferences.setDarkMode(enabled)
    suspend fun setAccentColor(color: AppAccentColor) = preferences.setAccentColor(color)
    suspend fun setThemeStyle(style: AppThemeStyle) = preferences.setThemeStyle(style)
    suspend fun applyThemePreset(preset: ThemePreset) = preferences.applyThemePreset(preset)
    suspend fun setLiveStreamFormat(format: LiveStreamFormat) = preferences.setLiveStreamFormat(format)
    suspend fun setBufferProfile(profile: BufferProfile) = preferences.setBufferProfile(profile)
    suspend fun setAutoReconnect(enabled: Boolean) = preferences.setAutoReconnect(enabled)
    suspend fun setAspectMode(mode: VideoAspectMode) = preferences.setAspectMode(mode)
    suspend fun setDefaultFullscreenPlayer(enabled: Boolean) = preferences.setDefaultFullscreenPlayer(enabled)
    suspend fun setRememberCredentials(enabled: Boolean) = preferences.setRememberCredentials(enabled)
    suspend fun setSubtitleFontSize(size: SubtitleFontSize) = preferences.setSubtitleFontSize(size)
    suspend fun setSubtitleColor(color: SubtitleColor) = preferences.setSubtitleColor(color)
    suspend fun setSubtitleBackground(background: SubtitleBackground) = preferences.setSubtitleBackground(background)
    suspend fun setSubtitleFontFamily(fontFamily: SubtitleFontFamily) = preferences.setSubtitleFontFamily(fontFamily)
    suspend fun setMatchReminderEnabled(matchId: String, enabled: Boolean) =
        preferences.setMatchReminderEnabled(matchId, enabled)

    internal fun LiveChannelEntity.toDomain() = LiveChannel(
        streamId = streamId, name = name, categoryId = categoryId,
        logoUrl = logoUrl, streamUrl = streamUrl, epgChannelId = epgChannelId, streamNumber = streamNumber
    )

    private fun LiveChannel.toEntity() = LiveChannelEntity(
        streamId = streamId, name = name, categoryId = categoryId,
        logoUrl = logoUrl, streamUrl = streamUrl, epgChannelId = epgChannelId, streamNumber = streamNumber
    )

    internal fun VodMovieEntity.toDomain() = VodMovie(
        streamId = streamId, name = name, categoryId = categoryId,
        posterUrl = posterUrl, rating = rating, year = year,
        containerExtension = containerExtension, streamUrl = streamUrl, addedTimestamp = addedTimestamp
    )

    private fun VodMovie.toEntity() = VodMovieEntity(
        streamId = streamId, name = name, categoryId = categoryId,
        posterUrl = posterUrl, rating = rating, year = year,
        containerExtension = containerExtension, streamUrl = streamUrl, addedTimestamp = addedTimestamp
    )

    internal fun SeriesItemEntity.toDomain() = SeriesItem(
        seriesId = seriesId, name = name, categoryId = categoryId,
        coverUrl = coverUrl, plot = plot, rating = rating, releaseDate = releaseDate, genre = genre
    )

    private fun SeriesItem.toEntity() = SeriesItemEntity(
        seriesId = seriesId, name = name, categoryId = categoryId,
        coverUrl = coverUrl, plot = plot, rating = rating, releaseDate = releaseDate, genre = genre
    )

    /**
     * The media type is stored as its id and turned back into the enum through MediaType.fromId.
     */
    internal fun WatchProgressEntity.toDomain() = WatchProgress(
        contentId = contentId, mediaType = MediaType.fromId(mediaType), title = title,
        posterUrl = posterUrl, streamUrl = streamUrl, positionMs = positionMs, durationMs = durationMs,
        seasonNumber = seasonNumber, episodeNumber = episodeNumber, episodeId = episodeId,
        episodeTitle = episodeTitle, updatedAtMs = updatedAtMs
    )

    /**
     * Both media type and status are stored as ids and rebuilt through their fromId functions; all
     * other fields are copied unchanged.
     */
    internal fun DownloadEntity.toDomain() = DownloadItem(
        downloadId = downloadId,
        contentId = contentId,
        mediaType = MediaType.fromId(mediaType),
        title = title,
        subtitle = subtitle,
        posterUrl = posterUrl,
        sourceUrl = sourceUrl,
        localFilePath = localFilePath,
        downloadedBytes = downloadedBytes,
        totalBytes = totalBytes,
        status = DownloadStatus.fromId(status),
        errorMessage = errorMessage,
        updatedAtMs = updatedAtMs
    )
}
