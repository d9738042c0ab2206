/*
 * A Room DAO that exposes the live, movie and series catalogs, their categories, watch progress,
 * favorites, recent channels and downloads as Flows that Room re-emits when their tables change,
 * alongside suspend lookups, deletes and REPLACE inserts. The three catalog sync methods each run
 * in one transaction: they swap categories only when some arrived, delete stored rows whose ids
 * are absent from the incoming list, then write the incoming list in batches of 400.
 * recordRecentChannel pairs an upsert with a prune so the recent table holds at most ten rows.
 * clearAllServerCatalog empties the catalog, category and recent-channel tables together.
 */
package com.misano.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MisaNoDao {

    /**
     * Sorting by categoryId first keeps each category's channels contiguous, with names ordered
     * inside each group.
     */
    @Query("SELECT * FROM live_channels ORDER BY categoryId, name")
    fun observeAllLiveChannels(): Flow<List<LiveChannelEntity>>

    @Query("SELECT * FROM vod_movies ORDER BY name")
    fun observeAllMovies(): Flow<List<VodMovieEntity>>

    @Query("SELECT * FROM series_items ORDER BY name")
    fun observeAllSeries(): Flow<List<SeriesItemEntity>>

    @Query("SELECT * FROM watch_progress ORDER BY updatedAtMs DESC")
    fun observeWatchProgress(): Flow<List<WatchProgressEntity>>

    @Query("SELECT * FROM favorites ORDER BY addedAtMs DESC")
    fun observeFavorites(): Flow<List<FavoriteEntity>>

    /**
     * The limit of ten matches pruneRecentChannelsToTop10, so this query and the prune agree on
     * which rows count as recent.
     */
    @Query("SELECT * FROM recent_channels ORDER BY watchedAtMs DESC LIMIT 10")
    fun observeRecentChannels(): Flow<List<RecentChannelEntity>>

    /**
     * The schema keeps no creation time; rowid is the order the downloads were added in, and
     * unlike updatedAtMs it does not change while a download progresses.
     */
    @Query("SELECT * FROM downloads ORDER BY rowid ASC")
    fun observeDownloads(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM live_categories ORDER BY categoryName")
    fun observeLiveCategories(): Flow<List<LiveCategoryEntity>>

    @Query("SELECT * FROM vod_categories ORDER BY categoryName")
    fun observeVodCategories(): Flow<List<VodCategoryEntity>>

    @Query("SELECT * FROM series_categories ORDER BY categoryName")
    fun observeSeriesCategories(): Flow<List<SeriesCategoryEntity>>

    /**
     * Count Flows re-run when their table changes, so a sync that adds or deletes rows pushes a
     * new total to collectors.
     */
    @Query("SELECT COUNT(*) FROM live_channels")
    fun observeLiveCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM vod_movies")
    fun observeMoviesCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM series_items")
    fun observeSeriesCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM watch_progress")
    fun observeWatchProgressCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM favorites")
    fun observeFavoritesCount(): Flow<Int>
    @Query("SELECT COUNT(*) FROM downloads")
    fun observeDownloadsCount(): Flow<Int>

    /**
     * Returns null when no download has this id.
     */
    @Query("SELECT * FROM downloads WHERE downloadId = :downloadId LIMIT 1")
    suspend fun getDownloadById(downloadId: String): DownloadEntity?

    @Query("SELECT * FROM watch_progress WHERE contentId = :contentId AND mediaType = :mediaType LIMIT 1")
    suspend fun getWatchProgress(contentId: String, mediaType: String): WatchProgressEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE contentId = :contentId AND mediaType = :mediaType LIMIT 1)")
    suspend fun isFavorite(contentId: String, mediaType: String): Boolean

    @Query("DELETE FROM live_categories")
    suspend fun clearLiveCategories()

    @Query("DELETE FROM vod_categories")
    suspend fun clearVodCategories()

    @Query("DELETE FROM series_categories")
    suspend fun clearSeriesCategories()

    @Query("DELETE FROM vod_movies")
    suspend fun clearVodMovies()

    @Query("DELETE FROM series_items")
    suspend fun clearSeriesItems()

    @Query("DELETE FROM live_channels")
    suspend fun clearLiveChannels()

    @Query("DELETE FROM recent_channels")
    suspend fun clearRecentChannels()

    /**
     * The sync methods read these id lists to work out which stored rows the server no longer
     * sends.
     */
    @Query("SELECT streamId FROM vod_movies")
    suspend fun getAllMovieIds(): List<String>

    @Query("SELECT seriesId FROM series_items")
    suspend fun getAllSeriesIds(): List<String>

    @Query("SELECT streamId FROM live_channels")
    suspend fun getAllLiveStreamIds(): List<String>

    /**
     * Each id becomes one bound parameter, which is why the sync methods pass at most 400 ids per
     * call.
     */
    @Query("DELETE FROM live_channels WHERE streamId IN (:ids)")
    suspend fun deleteLiveChannelsByIds(ids: List<String>)

    @Query("DELETE FROM vod_movies WHERE streamId IN (:ids)")
    suspend fun deleteMoviesByIds(ids: List<String>)

    @Query("DELETE FROM series_items WHERE seriesId IN (:ids)")
    suspend fun deleteSeriesByIds(ids: List<String>)

    /**
     * Keeps the same ten rows that the recent-channels query returns. Rows tied on watchedAtMs
     * at the cutoff may be kept or dropped in any order.
     */
    @Query("DELETE FROM recent_channels WHERE streamId NOT IN (SELECT streamId FROM recent_channels ORDER BY watchedAtMs DESC LIMIT 10)")
    suspend fun pruneRecentChannelsToTop10()

    @Query("DELETE FROM watch_progress WHERE contentId = :contentId AND mediaType = :mediaType")
    suspend fun deleteWatchProgress(contentId: String, mediaType: String)

    @Query("DELETE FROM favorites WHERE contentId = :contentId AND mediaType = :mediaType")
    suspend fun deleteFavorite(contentId: String, mediaType: String)

    @Query("DELETE FROM downloads WHERE downloadId = :downloadId")
    suspend fun deleteDownload(downloadId: String)

    @Query(
        "UPDATE downloads SET downloadedBytes = :downloadedBytes, totalBytes = :totalBytes, " +
            "status = :status, errorMessage = :errorMessage, updatedAtMs = :updatedAtMs WHERE downloadId = :downloadId",
    )
    /**
     * Only the row with this downloadId changes; an unknown id updates nothing and inserts
     * nothing, so the row must first exist through upsertDownload.
     */
    suspend fun updateDownloadProgress(
        downloadId: String,
        downloadedBytes: Long,
        totalBytes: Long,
        status: String,
        errorMessage: String,
        updatedAtMs: Long,
    )

    /**
     * With REPLACE, SQLite deletes a row that conflicts on a unique key and inserts the new one in
     * its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLiveCategories(items: List<LiveCategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVodCategories(items: List<VodCategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeriesCategories(items: List<SeriesCategoryEntity>)

    /**
     * Like categories, catalog rows use REPLACE, so a re-sync stores the server's current names,
     * logos and stream URLs (a live-format change re-syncs precisely to rebuild those URLs).
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVodMovies(items: List<VodMovieEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeriesItems(items: List<SeriesItemEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLiveChannels(items: List<LiveChannelEntity>)

    /**
     * A channel whose row conflicts on the table's key is replaced rather than duplicated, so
     * watching it again moves it to the top by its new watchedAtMs.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecentChannel(channel: RecentChannelEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDownload(download: DownloadEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertWatchProgress(progress: WatchProgressEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFavorite(favorite: FavoriteEntity)

    /**
     * Every step runs inside one transaction, so collectors see either the old catalog or the
     * fully synced one, never a half-applied mix.
     */
    @Transaction
    suspend fun syncLiveCatalogIncremental(
        categories: List<LiveCategoryEntity>,
        channels: List<LiveChannelEntity>,
    ) {
        // An empty category list leaves the stored categories untouched rather than wiping them.
        if (categories.isNotEmpty()) {
            clearLiveCategories()
            insertLiveCategories(categories)
        }
        // An empty channels list makes every stored id a removal, so all live channels are deleted
        // while the categories stay.
        val existingIds = getAllLiveStreamIds().toSet()
        val incomingIds = channels.map { it.streamId }.toSet()
        // Example: stored ids {a, b, c} and incoming {b, c, d} give removedIds [a]; the inserts
        // that follow then overwrite b and c and add d.
        val removedIds = (existingIds - incomingIds).toList()
        // Deletes and inserts run in batches of 400 rows.
        removedIds.chunked(400).forEach { batch ->
            deleteLiveChannelsByIds(batch)
        }
        // REPLACE overwrites incoming rows that hit an existing key with the server's current
        // fields, and adds new ids.
        channels.chunked(400).forEach { batch ->
            insertLiveChannels(batch)
        }
    }

    /**
     * Follows the live sync step for step, using streamId as the movie key.
     */
    @Transaction
    suspend fun syncVodCatalogIncremental(
        categories: List<VodCategoryEntity>,
        movies: List<VodMovieEntity>,
    ) {
        // An empty category list keeps the stored VOD categories.
        if (categories.isNotEmpty()) {
            clearVodCategories()
            insertVodCategories(categories)
        }
        val existingIds = getAllMovieIds().toSet()
        val incomingIds = movies.map { it.streamId }.toSet()
        val removedIds = (existingIds - incomingIds).toList()
        removedIds.chunked(400).forEach { batch ->
            deleteMoviesByIds(batch)
        }
        movies.chunked(400).forEach { batch ->
            insertVodMovies(batch)
        }
    }

    /**
     * Same pattern again, keyed by seriesId instead of streamId.
     */
    @Transaction
    suspend fun syncSeriesCatalogIncremental(
        categories: List<SeriesCategoryEntity>,
        series: List<SeriesItemEntity>,
    ) {
        // An empty category list keeps the stored series categories.
        if (categories.isNotEmpty()) {
            clearSeriesCategories()
            insertSeriesCategories(categories)
        }
        val existingIds = getAllSeriesIds().toSet()
        val incomingIds = series.map { it.seriesId }.toSet()
        val removedIds = (existingIds - incomingIds).toList()
        removedIds.chunked(400).forEach { batch ->
            deleteSeriesByIds(batch)
        }
        series.chunked(400).forEach { batch ->
            insertSeriesItems(batch)
        }
    }

    /**
     * The upsert runs before the prune so the new row competes for the top ten; with ten rows
     * stored, adding a newer eleventh deletes the one with the oldest watchedAtMs.
     */
    @Transaction
    suspend fun recordRecentChannel(channel: RecentChannelEntity) {
        upsertRecentChannel(channel)
        pruneRecentChannelsToTop10()
    }

    /**
     * Watch progress, favorites and downloads are not touched, so they remain after the server
     * catalog is wiped.
     */
    @Transaction
    suspend fun clearAllServerCatalog() {
        clearLiveChannels()
        clearLiveCategories()
        clearVodMovies()
        clearVodCategories()
        clearSeriesItems()
        clearSeriesCategories()
        // Recent channels are cleared together with the catalog, which keeps the recent list from
        // pointing at channels that were just deleted.
        clearRecentChannels()
    }
}
