/*
 * Implements the MisaNoDao queries on Room's SQLiteConnection API. Writes follow two paths:
 * insertAdapter builds adapters that bind an entity's fields in the column order of their INSERT,
 * and write runs a single DELETE or UPDATE. Every read goes through queryList, which serves the
 * one-shot suspend reads and also the Flows that observeList and observeCount hand to createFlow,
 * so a read re-runs when its table changes. Row mappers look up column indices by name once per
 * query and then build one entity for each row stepped. The sync and record methods run the
 * interface's own bodies inside performInTransactionSuspending, so every DAO call they make
 * commits or rolls back as one unit.
 */
package com.misano.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The implementation of MisaNoDao that Room's annotation processor would generate, written against
 * the Room 2.7 runtime (the processor cannot run in this build). Each SQL string is the one of the
 * matching @Query or @Insert; reads run on a reader connection, writes in a write transaction, and
 * the Flow queries re-run whenever the invalidation tracker reports a change to their tables.
 */
public class MisaNoDao_Impl(
  __db: RoomDatabase,
) : MisaNoDao {
  /**
   * The single database handle. performSuspending, performInTransactionSuspending and createFlow
   * all take it to get a connection and to report or observe table changes.
   */
  private val __db: RoomDatabase = __db

  // Every @Insert of the DAO uses OnConflictStrategy.REPLACE, hence INSERT OR REPLACE throughout.
  private val __insertAdapterOfLiveCategoryEntity: EntityInsertAdapter<LiveCategoryEntity> =
      insertAdapter("INSERT OR REPLACE INTO `live_categories` (`categoryId`,`categoryName`,`sortOrder`) VALUES (?,?,?)") {
    // Bind indices are 1-based and must follow the order of the placeholders in the INSERT.
    // sortOrder is an Int, widened with toLong because the statement binds integers only as 64-bit
    // values.
    bindText(1, it.categoryId)
    bindText(2, it.categoryName)
    bindLong(3, it.sortOrder.toLong())
  }

  /**
   * Same shape as the live category adapter; only the target table differs. The three category
   * tables therefore stay column-compatible, which lets categoryRow read all of them.
   */
  private val __insertAdapterOfVodCategoryEntity: EntityInsertAdapter<VodCategoryEntity> =
      insertAdapter("INSERT OR REPLACE INTO `vod_categories` (`categoryId`,`categoryName`,`sortOrder`) VALUES (?,?,?)") {
    bindText(1, it.categoryId)
    bindText(2, it.categoryName)
    bindLong(3, it.sortOrder.toLong())
  }

  /**
   * Third copy of the category adapter, here for series categories. Any change to the category
   * columns has to be made in all three adapters and in categoryRow together.
   */
  private val __insertAdapterOfSeriesCategoryEntity: EntityInsertAdapter<SeriesCategoryEntity> =
      insertAdapter("INSERT OR REPLACE INTO `series_categories` (`categoryId`,`categoryName`,`sortOrder`) VALUES (?,?,?)") {
    bindText(1, it.categoryId)
    bindText(2, it.categoryName)
    bindLong(3, it.sortOrder.toLong())
  }

  /**
   * Nine placeholders for nine columns. Only addedTimestamp is bound as an integer; rating and
   * year are stored as text, so sorting them in SQL compares strings, not numbers.
   */
  private val __insertAdapterOfVodMovieEntity: EntityInsertAdapter<VodMovieEntity> =
      insertAdapter("INSERT OR REPLACE INTO `vod_movies` (`streamId`,`name`,`categoryId`,`posterUrl`,`rating`,`year`,`containerExtension`,`streamUrl`,`addedTimestamp`) VALUES (?,?,?,?,?,?,?,?,?)") {
    // Under INSERT OR REPLACE, a row that collides on a unique key of vod_movies is deleted and
    // this one is inserted in its place, rather than the insert failing.
    bindText(1, it.streamId)
    bindText(2, it.name)
    bindText(3, it.categoryId)
    bindText(4, it.posterUrl)
    bindText(5, it.rating)
    bindText(6, it.year)
    bindText(7, it.containerExtension)
    bindText(8, it.streamUrl)
    bindLong(9, it.addedTimestamp)
  }

  /**
   * Every one of the eight series columns is bound as text, so no value is widened here.
   * releaseDate keeps whatever string form the entity holds.
   */
  private val __insertAdapterOfSeriesItemEntity: EntityInsertAdapter<SeriesItemEntity> =
      insertAdapter("INSERT OR REPLACE INTO `series_items` (`seriesId`,`name`,`categoryId`,`coverUrl`,`plot`,`rating`,`releaseDate`,`genre`) VALUES (?,?,?,?,?,?,?,?)") {
    bindText(1, it.seriesId)
    bindText(2, it.name)
    bindText(3, it.categoryId)
    bindText(4, it.coverUrl)
    bindText(5, it.plot)
    bindText(6, it.rating)
    bindText(7, it.releaseDate)
    bindText(8, it.genre)
  }

  /**
   * Seven columns; streamNumber is the only integer. Its order here must match the constructor
   * order that liveChannelRow uses when reading rows back.
   */
  private val __insertAdapterOfLiveChannelEntity: EntityInsertAdapter<LiveChannelEntity> =
      insertAdapter("INSERT OR REPLACE INTO `live_channels` (`streamId`,`name`,`categoryId`,`logoUrl`,`streamUrl`,`epgChannelId`,`streamNumber`) VALUES (?,?,?,?,?,?,?)") {
    bindText(1, it.streamId)
    bindText(2, it.name)
    bindText(3, it.categoryId)
    bindText(4, it.logoUrl)
    bindText(5, it.streamUrl)
    bindText(6, it.epgChannelId)
    bindLong(7, it.streamNumber.toLong())
  }

  /**
   * Mirrors the live channel columns and adds watchedAtMs. That is the key the recent list orders
   * by and prunes on.
   */
  private val __insertAdapterOfRecentChannelEntity: EntityInsertAdapter<RecentChannelEntity> =
      insertAdapter("INSERT OR REPLACE INTO `recent_channels` (`streamId`,`name`,`categoryId`,`logoUrl`,`streamUrl`,`epgChannelId`,`streamNumber`,`watchedAtMs`) VALUES (?,?,?,?,?,?,?,?)") {
    bindText(1, it.streamId)
    bindText(2, it.name)
    bindText(3, it.categoryId)
    bindText(4, it.logoUrl)
    bindText(5, it.streamUrl)
    bindText(6, it.epgChannelId)
    bindLong(7, it.streamNumber.toLong())
    bindLong(8, it.watchedAtMs)
  }

  /**
   * Thirteen columns, the widest insert in this class. downloadedBytes, totalBytes and updatedAtMs
   * are bound as longs and everything else as text, so status and errorMessage are stored as
   * strings.
   */
  private val __insertAdapterOfDownloadEntity: EntityInsertAdapter<DownloadEntity> =
      insertAdapter("INSERT OR REPLACE INTO `downloads` (`downloadId`,`contentId`,`mediaType`,`title`,`subtitle`,`posterUrl`,`sourceUrl`,`localFilePath`,`downloadedBytes`,`totalBytes`,`status`,`errorMessage`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)") {
    bindText(1, it.downloadId)
    bindText(2, it.contentId)
    bindText(3, it.mediaType)
    bindText(4, it.title)
    bindText(5, it.subtitle)
    bindText(6, it.posterUrl)
    bindText(7, it.sourceUrl)
    bindText(8, it.localFilePath)
    bindLong(9, it.downloadedBytes)
    bindLong(10, it.totalBytes)
    bindText(11, it.status)
    bindText(12, it.errorMessage)
    bindLong(13, it.updatedAtMs)
  }

  /**
   * seasonNumber and episodeNumber are Ints, widened with toLong, and watchProgressRow narrows
   * them back with toInt. positionMs, durationMs and updatedAtMs are already longs.
   */
  private val __insertAdapterOfWatchProgressEntity: EntityInsertAdapter<WatchProgressEntity> =
      insertAdapter("INSERT OR REPLACE INTO `watch_progress` (`contentId`,`mediaType`,`title`,`posterUrl`,`streamUrl`,`positionMs`,`durationMs`,`seasonNumber`,`episodeNumber`,`episodeId`,`episodeTitle`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)") {
    bindText(1, it.contentId)
    bindText(2, it.mediaType)
    bindText(3, it.title)
    bindText(4, it.posterUrl)
    bindText(5, it.streamUrl)
    bindLong(6, it.positionMs)
    bindLong(7, it.durationMs)
    bindLong(8, it.seasonNumber.toLong())
    bindLong(9, it.episodeNumber.toLong())
    bindText(10, it.episodeId)
    bindText(11, it.episodeTitle)
    bindLong(12, it.updatedAtMs)
  }

  /**
   * The favorites columns start with contentId and mediaType. Those same two values identify a
   * favorite in isFavorite and deleteFavorite.
   */
  private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity> =
      insertAdapter("INSERT OR REPLACE INTO `favorites` (`contentId`,`mediaType`,`title`,`posterUrl`,`categoryId`,`extraUrl`,`containerExtension`,`addedAtMs`) VALUES (?,?,?,?,?,?,?,?)") {
    bindText(1, it.contentId)
    bindText(2, it.mediaType)
    bindText(3, it.title)
    bindText(4, it.posterUrl)
    bindText(5, it.categoryId)
    bindText(6, it.extraUrl)
    bindText(7, it.containerExtension)
    bindLong(8, it.addedAtMs)
  }

  // ── Observed queries ──────────────────────────────────────────────────────

  public override fun observeAllLiveChannels(): Flow<List<LiveChannelEntity>> =
      observeList("SELECT * FROM live_channels ORDER BY categoryId, name", "live_channels", ::liveChannelRow)

  /**
   * Movies come back sorted by name with SQLite's default comparison, which is byte-wise, so
   * upper-case names sort before lower-case ones.
   */
  public override fun observeAllMovies(): Flow<List<VodMovieEntity>> =
      observeList("SELECT * FROM vod_movies ORDER BY name", "vod_movies", ::vodMovieRow)

  /**
   * Same ordering rule as movies, applied to series_items.
   */
  public override fun observeAllSeries(): Flow<List<SeriesItemEntity>> =
      observeList("SELECT * FROM series_items ORDER BY name", "series_items", ::seriesItemRow)

  /**
   * Newest first. The row updated last heads the list, whatever its media type.
   */
  public override fun observeWatchProgress(): Flow<List<WatchProgressEntity>> =
      observeList("SELECT * FROM watch_progress ORDER BY updatedAtMs DESC", "watch_progress", ::watchProgressRow)

  /**
   * Favorites come back most recently added first, by addedAtMs.
   */
  public override fun observeFavorites(): Flow<List<FavoriteEntity>> =
      observeList("SELECT * FROM favorites ORDER BY addedAtMs DESC", "favorites", ::favoriteRow)

  /**
   * The query caps the result at 10 rows itself, so the Flow shows at most 10 entries even before
   * pruneRecentChannelsToTop10 removes older rows.
   */
  public override fun observeRecentChannels(): Flow<List<RecentChannelEntity>> =
      observeList("SELECT * FROM recent_channels ORDER BY watchedAtMs DESC LIMIT 10", "recent_channels", ::recentChannelRow)

  /**
   * Rows are ordered by rowid, which follows insertion. UPDATE keeps a row's rowid, but a REPLACE
   * that hits a unique key deletes the old row and inserts a new one, which can move that download
   * to a new place in the list.
   */
  public override fun observeDownloads(): Flow<List<DownloadEntity>> =
      observeList("SELECT * FROM downloads ORDER BY rowid ASC", "downloads", ::downloadRow)

  /**
   * The three category Flows share categoryRow and pass the matching entity constructor as the
   * factory.
   */
  public override fun observeLiveCategories(): Flow<List<LiveCategoryEntity>> =
      observeList("SELECT * FROM live_categories ORDER BY categoryName", "live_categories") { categoryRow(it, ::LiveCategoryEntity) }

  public override fun observeVodCategories(): Flow<List<VodCategoryEntity>> =
      observeList("SELECT * FROM vod_categories ORDER BY categoryName", "vod_categories") { categoryRow(it, ::VodCategoryEntity) }

  public override fun observeSeriesCategories(): Flow<List<SeriesCategoryEntity>> =
      observeList("SELECT * FROM series_categories ORDER BY categoryName", "series_categories") { categoryRow(it, ::SeriesCategoryEntity) }

  /**
   * Each count Flow watches the same single table it counts. It emits again whenever that table is
   * written, even if the number stays the same.
   */
  public override fun observeLiveCount(): Flow<Int> = observeCount("SELECT COUNT(*) FROM live_channels", "live_channels")

  public override fun observeMoviesCount(): Flow<Int> = observeCount("SELECT COUNT(*) FROM vod_movies", "vod_movies")

  public override fun observeSeriesCount(): Flow<Int> = observeCount("SELECT COUNT(*) FROM series_items", "series_items")

  public override fun observeWatchProgressCount(): Flow<Int> = observeCount("SELECT COUNT(*) FROM watch_progress", "watch_progress")

  public override fun observeFavoritesCount(): Flow<Int> = observeCount("SELECT COUNT(*) FROM favorites", "favorites")

  public override fun observeDownloadsCount(): Flow<Int> = observeCount("SELECT COUNT(*) FROM downloads", "downloads")

  // ── One-shot reads ────────────────────────────────────────────────────────

  public override suspend fun getDownloadById(downloadId: String): DownloadEntity? = performSuspending(__db, true, false) { _connection ->
    queryList(_connection, "SELECT * FROM downloads WHERE downloadId = ? LIMIT 1", ::downloadRow) {
      // Arguments are true for read-only and false for no transaction. LIMIT 1 together with
      // firstOrNull gives null when no row has this downloadId.
      bindText(1, downloadId)
    }.firstOrNull()
  }

  /**
   * Both contentId and mediaType must match. The same contentId under another mediaType counts as
   * a different entry.
   */
  public override suspend fun getWatchProgress(contentId: String, mediaType: String): WatchProgressEntity? = performSuspending(__db, true, false) { _connection ->
    queryList(_connection, "SELECT * FROM watch_progress WHERE contentId = ? AND mediaType = ? LIMIT 1", ::watchProgressRow) {
      bindText(1, contentId)
      bindText(2, mediaType)
    }.firstOrNull()
  }

  /**
   * EXISTS always yields exactly one row holding 0 or 1, so first cannot fail on an empty result.
   * The mapper turns any non-zero value into true.
   */
  public override suspend fun isFavorite(contentId: String, mediaType: String): Boolean = performSuspending(__db, true, false) { _connection ->
    queryList(_connection, "SELECT EXISTS(SELECT 1 FROM favorites WHERE contentId = ? AND mediaType = ? LIMIT 1)", { _stmt -> { _stmt.getLong(0) != 0L } }) {
      bindText(1, contentId)
      bindText(2, mediaType)
    }.first()
  }

  /**
   * Returns every streamId in vod_movies, unordered; an empty table gives an empty list.
   * firstColumnText reads column 0, so the SELECT must keep the id as its only column.
   */
  public override suspend fun getAllMovieIds(): List<String> = performSuspending(__db, true, false) { _connection ->
    queryList(_connection, "SELECT streamId FROM vod_movies", ::firstColumnText)
  }

  /**
   * Same pattern for series_items, keyed by seriesId.
   */
  public override suspend fun getAllSeriesIds(): List<String> = performSuspending(__db, true, false) { _connection ->
    queryList(_connection, "SELECT seriesId FROM series_items", ::firstColumnText)
  }

  /**
   * Same pattern for live_channels, keyed by streamId.
   */
  public override suspend fun getAllLiveStreamIds(): List<String> = performSuspending(__db, true, false) { _connection ->
    queryList(_connection, "SELECT streamId FROM live_channels", ::firstColumnText)
  }

  // ── Writes ────────────────────────────────────────────────────────────────

  public override suspend fun clearLiveCategories(): Unit = write("DELETE FROM live_categories")

  /**
   * Each clear deletes every row of one table in its own write transaction. Several clears in a
   * row only act as one unit when they run inside one of the transactional methods below.
   */
  public override suspend fun clearVodCategories(): Unit = write("DELETE FROM vod_categories")

  public override suspend fun clearSeriesCategories(): Unit = write("DELETE FROM series_categories")

  public override suspend fun clearVodMovies(): Unit = write("DELETE FROM vod_movies")

  public override suspend fun clearSeriesItems(): Unit = write("DELETE FROM series_items")

  public override suspend fun clearLiveChannels(): Unit = write("DELETE FROM live_channels")

  /**
   * Empties the recent list completely, unlike pruneRecentChannelsToTop10, which keeps the newest
   * 10.
   */
  public override suspend fun clearRecentChannels(): Unit = write("DELETE FROM recent_channels")

  /**
   * The three delete-by-id methods differ only in table and key column. deleteByIds adds the
   * placeholders and the closing parenthesis to the head given here.
   */
  public override suspend fun deleteLiveChannelsByIds(ids: List<String>): Unit = deleteByIds("DELETE FROM live_channels WHERE streamId IN (", ids)

  public override suspend fun deleteMoviesByIds(ids: List<String>): Unit = deleteByIds("DELETE FROM vod_movies WHERE streamId IN (", ids)

  public override suspend fun deleteSeriesByIds(ids: List<String>): Unit = deleteByIds("DELETE FROM series_items WHERE seriesId IN (", ids)

  /**
   * Keeps the 10 rows with the latest watchedAtMs and deletes the rest. With 12 rows, the 2 oldest
   * go. Rows that tie on watchedAtMs at the cutoff are kept or dropped in whatever order SQLite
   * returns them.
   */
  public override suspend fun pruneRecentChannelsToTop10(): Unit =
      write("DELETE FROM recent_channels WHERE streamId NOT IN (SELECT streamId FROM recent_channels ORDER BY watchedAtMs DESC LIMIT 10)")

  /**
   * Deletes only the entry matching both contentId and mediaType. No match removes nothing and
   * raises no error.
   */
  public override suspend fun deleteWatchProgress(contentId: String, mediaType: String): Unit =
      write("DELETE FROM watch_progress WHERE contentId = ? AND mediaType = ?") {
        bindText(1, contentId)
        bindText(2, mediaType)
      }

  /**
   * Same two-part key as isFavorite, so a favorite saved under a different mediaType is left
   * alone.
   */
  public override suspend fun deleteFavorite(contentId: String, mediaType: String): Unit =
      write("DELETE FROM favorites WHERE contentId = ? AND mediaType = ?") {
        bindText(1, contentId)
        bindText(2, mediaType)
      }

  /**
   * Removes only the database row. Nothing here touches localFilePath on disk.
   */
  public override suspend fun deleteDownload(downloadId: String): Unit =
      write("DELETE FROM downloads WHERE downloadId = ?") {
        bindText(1, downloadId)
      }

  /**
   * Overwrites five columns of one row and leaves the title, URLs and path as they were. If no row
   * has this downloadId, the UPDATE changes nothing and does not fail.
   */
  public override suspend fun updateDownloadProgress(
    downloadId: String,
    downloadedBytes: Long,
    totalBytes: Long,
    status: String,
    errorMessage: String,
    updatedAtMs: Long,
  ): Unit = write("UPDATE downloads SET downloadedBytes = ?, totalBytes = ?, status = ?, errorMessage = ?, updatedAtMs = ? WHERE downloadId = ?") {
    bindLong(1, downloadedBytes)
    bindLong(2, totalBytes)
    bindText(3, status)
    bindText(4, errorMessage)
    bindLong(5, updatedAtMs)
    // downloadId is bound last because its placeholder is the sixth, in the WHERE clause after the
    // SET list.
    bindText(6, downloadId)
  }

  /**
   * The whole list goes in inside one write transaction, so an exception on any item rolls back
   * all of them. An empty list writes nothing.
   */
  public override suspend fun insertLiveCategories(items: List<LiveCategoryEntity>): Unit = insert(__insertAdapterOfLiveCategoryEntity, items)

  public override suspend fun insertVodCategories(items: List<VodCategoryEntity>): Unit = insert(__insertAdapterOfVodCategoryEntity, items)

  public override suspend fun insertSeriesCategories(items: List<SeriesCategoryEntity>): Unit = insert(__insertAdapterOfSeriesCategoryEntity, items)

  public override suspend fun insertVodMovies(items: List<VodMovieEntity>): Unit = insert(__insertAdapterOfVodMovieEntity, items)

  public override suspend fun insertSeriesItems(items: List<SeriesItemEntity>): Unit = insert(__insertAdapterOfSeriesItemEntity, items)

  public override suspend fun insertLiveChannels(items: List<LiveChannelEntity>): Unit = insert(__insertAdapterOfLiveChannelEntity, items)

  /**
   * The single-entity upserts wrap their argument in a one-element list so they can share the
   * list-based insert.
   */
  public override suspend fun upsertRecentChannel(channel: RecentChannelEntity): Unit = insert(__insertAdapterOfRecentChannelEntity, listOf(channel))

  public override suspend fun upsertDownload(download: DownloadEntity): Unit = insert(__insertAdapterOfDownloadEntity, listOf(download))

  public override suspend fun upsertWatchProgress(progress: WatchProgressEntity): Unit = insert(__insertAdapterOfWatchProgressEntity, listOf(progress))

  public override suspend fun upsertFavorite(favorite: FavoriteEntity): Unit = insert(__insertAdapterOfFavoriteEntity, listOf(favorite))

  // ── @Transaction methods: the interface's bodies, run in one transaction ──

  public override suspend fun syncLiveCatalogIncremental(categories: List<LiveCategoryEntity>, channels: List<LiveChannelEntity>): Unit = performInTransactionSuspending(__db) {
    // super@MisaNoDao_Impl runs the interface's default body. Wrapping it in
    // performInTransactionSuspending makes every DAO call inside it share one transaction, so a
    // failure part-way undoes the earlier steps.
    super@MisaNoDao_Impl.syncLiveCatalogIncremental(categories, channels)
  }

  public override suspend fun syncVodCatalogIncremental(categories: List<VodCategoryEntity>, movies: List<VodMovieEntity>): Unit = performInTransactionSuspending(__db) {
    super@MisaNoDao_Impl.syncVodCatalogIncremental(categories, movies)
  }

  public override suspend fun syncSeriesCatalogIncremental(categories: List<SeriesCategoryEntity>, series: List<SeriesItemEntity>): Unit = performInTransactionSuspending(__db) {
    super@MisaNoDao_Impl.syncSeriesCatalogIncremental(categories, series)
  }

  /**
   * Runs the interface's recordRecentChannel body in one transaction, so all of its steps are
   * committed together or not at all.
   */
  public override suspend fun recordRecentChannel(channel: RecentChannelEntity): Unit = performInTransactionSuspending(__db) {
    super@MisaNoDao_Impl.recordRecentChannel(channel)
  }

  /**
   * The catalog clearing is done as one transaction, so a failure part-way leaves every table as
   * it was.
   */
  public override suspend fun clearAllServerCatalog(): Unit = performInTransactionSuspending(__db) {
    super@MisaNoDao_Impl.clearAllServerCatalog()
  }

  // ── Shared plumbing ───────────────────────────────────────────────────────

  private fun <T> insertAdapter(sql: String, bindRow: SQLiteStatement.(T) -> Unit): EntityInsertAdapter<T> =
      object : EntityInsertAdapter<T>() {
        // Returns the SQL fixed when insertAdapter built this adapter.
        protected override fun createQuery(): String = sql

        // Forwards to the binding lambda. EntityInsertAdapter calls this once for each entity, on
        // the statement prepared from createQuery.
        protected override fun bind(statement: SQLiteStatement, entity: T) {
          statement.bindRow(entity)
        }
      }

  /**
   * Arguments are false for read-only and true for in a transaction, so the adapter's per-item
   * inserts are committed together.
   */
  private suspend fun <T> insert(adapter: EntityInsertAdapter<T>, items: List<T>): Unit = performSuspending(__db, false, true) { _connection ->
    adapter.insert(_connection, items)
  }

  /** Runs one DELETE or UPDATE in a write transaction; the tracker then notifies the Flows. */
  private suspend fun write(sql: String, bindArgs: SQLiteStatement.() -> Unit = {}): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    // try/finally closes the prepared statement even when binding or stepping throws, so no
    // statement is left open on the connection.
    try {
      _stmt.bindArgs()
      // DELETE and UPDATE return no rows, so a single step runs the statement to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** The IN list gets one placeholder per id, as Room builds it for a collection parameter. */
  private suspend fun deleteByIds(sqlHead: String, ids: List<String>) {
    // For ids a, b and c the SQL becomes "DELETE FROM live_channels WHERE streamId IN (?,?,?)",
    // and the loop below binds a, b and c to positions 1 to 3.
    val _stringBuilder: StringBuilder = StringBuilder(sqlHead)
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    write(_stringBuilder.toString()) {
      // _index starts at 0, so the + 1 matches the 1-based placeholders.
      ids.forEachIndexed { _index, _id -> bindText(_index + 1, _id) }
    }
  }

  /**
   * Prepares [sql], binds its arguments and maps every row. [rowReader] resolves the column
   * indices once and returns the mapper of the current row.
   */
  private fun <T> queryList(
    connection: SQLiteConnection,
    sql: String,
    rowReader: (SQLiteStatement) -> () -> T,
    bindArgs: SQLiteStatement.() -> Unit = {},
  ): List<T> {
    // The caller's connection is used as is. queryList neither opens nor ends a transaction, so
    // the caller decides read-only or write mode.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      _stmt.bindArgs()
      // rowReader is called once, before the first step, so the column lookups by name are not
      // repeated for each row. The mapper it returns reads whatever row the statement is on when
      // called.
      val _row: () -> T = rowReader(_stmt)
      val _result: MutableList<T> = mutableListOf()
      // step returns false when no rows are left. A query with no rows gives an empty list.
      while (_stmt.step()) {
        _result.add(_row())
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Not in a transaction. createFlow runs the query at the start and again after each invalidation
   * of the named table, emitting the new list each time.
   */
  private fun <T> observeList(sql: String, table: String, rowReader: (SQLiteStatement) -> () -> T): Flow<List<T>> =
      createFlow(__db, false, arrayOf(table)) { _connection -> queryList(_connection, sql, rowReader) }

  /**
   * COUNT(*) always returns one row, so the ?: 0 fallback only covers an empty result. toInt keeps
   * the low 32 bits of the long count.
   */
  private fun observeCount(sql: String, table: String): Flow<Int> =
      createFlow(__db, false, arrayOf(table)) { _connection ->
        queryList(_connection, sql, { _stmt -> { _stmt.getLong(0).toInt() } }).firstOrNull() ?: 0
      }

  // ── Row mappers (column names as in MisaNoDatabase_Impl's schema) ─────────

  private fun firstColumnText(_stmt: SQLiteStatement): () -> String = { _stmt.getText(0) }

  /**
   * One mapper for all three category tables. create gets categoryId, categoryName and sortOrder
   * by position, so the entity constructors must take them in that order.
   */
  private fun <T> categoryRow(_stmt: SQLiteStatement, create: (String, String, Int) -> T): () -> T {
    val _categoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _categoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
    val _sortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
    return { create(_stmt.getText(_categoryId), _stmt.getText(_categoryName), _stmt.getLong(_sortOrder).toInt()) }
  }

  /**
   * getColumnIndexOrThrow finds each column by name, so the column order of SELECT * does not
   * matter. It throws if a named column is missing.
   */
  private fun liveChannelRow(_stmt: SQLiteStatement): () -> LiveChannelEntity {
    val _streamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
    val _name: Int = getColumnIndexOrThrow(_stmt, "name")
    val _categoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _logoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
    val _streamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
    val _epgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
    val _streamNumber: Int = getColumnIndexOrThrow(_stmt, "streamNumber")
    return {
      // The arguments are passed by position and must follow LiveChannelEntity's constructor
      // order. streamNumber is narrowed back to Int.
      LiveChannelEntity(
        _stmt.getText(_streamId), _stmt.getText(_name), _stmt.getText(_categoryId), _stmt.getText(_logoUrl),
        _stmt.getText(_streamUrl), _stmt.getText(_epgChannelId), _stmt.getLong(_streamNumber).toInt(),
      )
    }
  }

  /**
   * Reads the same columns as liveChannelRow plus watchedAtMs, which is kept as a long.
   */
  private fun recentChannelRow(_stmt: SQLiteStatement): () -> RecentChannelEntity {
    val _streamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
    val _name: Int = getColumnIndexOrThrow(_stmt, "name")
    val _categoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _logoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
    val _streamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
    val _epgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
    val _streamNumber: Int = getColumnIndexOrThrow(_stmt, "streamNumber")
    val _watchedAtMs: Int = getColumnIndexOrThrow(_stmt, "watchedAtMs")
    return {
      // watchedAtMs comes last, matching its place in RecentChannelEntity's constructor.
      RecentChannelEntity(
        _stmt.getText(_streamId), _stmt.getText(_name), _stmt.getText(_categoryId), _stmt.getText(_logoUrl),
        _stmt.getText(_streamUrl), _stmt.getText(_epgChannelId), _stmt.getLong(_streamNumber).toInt(),
        _stmt.getLong(_watchedAtMs),
      )
    }
  }

  /**
   * Reads the nine vod_movies columns. Only addedTimestamp comes back as a long; everything else
   * is text.
   */
  private fun vodMovieRow(_stmt: SQLiteStatement): () -> VodMovieEntity {
    val _streamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
    val _name: Int = getColumnIndexOrThrow(_stmt, "name")
    val _categoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _posterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
    val _rating: Int = getColumnIndexOrThrow(_stmt, "rating")
    val _year: Int = getColumnIndexOrThrow(_stmt, "year")
    val _containerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
    val _streamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
    val _addedTimestamp: Int = getColumnIndexOrThrow(_stmt, "addedTimestamp")
    return {
      VodMovieEntity(
        _stmt.getText(_streamId), _stmt.getText(_name), _stmt.getText(_categoryId), _stmt.getText(_posterUrl),
        _stmt.getText(_rating), _stmt.getText(_year), _stmt.getText(_containerExtension), _stmt.getText(_streamUrl),
        _stmt.getLong(_addedTimestamp),
      )
    }
  }

  /**
   * Reads the eight series_items columns. All of them are text, so no numeric conversion happens.
   */
  private fun seriesItemRow(_stmt: SQLiteStatement): () -> SeriesItemEntity {
    val _seriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
    val _name: Int = getColumnIndexOrThrow(_stmt, "name")
    val _categoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _coverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
    val _plot: Int = getColumnIndexOrThrow(_stmt, "plot")
    val _rating: Int = getColumnIndexOrThrow(_stmt, "rating")
    val _releaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
    val _genre: Int = getColumnIndexOrThrow(_stmt, "genre")
    return {
      SeriesItemEntity(
        _stmt.getText(_seriesId), _stmt.getText(_name), _stmt.getText(_categoryId), _stmt.getText(_coverUrl),
        _stmt.getText(_plot), _stmt.getText(_rating), _stmt.getText(_releaseDate), _stmt.getText(_genre),
      )
    }
  }

  /**
   * Reads the eight favorites columns. Only addedAtMs is numeric.
   */
  private fun favoriteRow(_stmt: SQLiteStatement): () -> FavoriteEntity {
    val _contentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
    val _mediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
    val _title: Int = getColumnIndexOrThrow(_stmt, "title")
    val _posterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
    val _categoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _extraUrl: Int = getColumnIndexOrThrow(_stmt, "extraUrl")
    val _containerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
    val _addedAtMs: Int = getColumnIndexOrThrow(_stmt, "addedAtMs")
    return {
      FavoriteEntity(
        _stmt.getText(_contentId), _stmt.getText(_mediaType), _stmt.getText(_title), _stmt.getText(_posterUrl),
        _stmt.getText(_categoryId), _stmt.getText(_extraUrl), _stmt.getText(_containerExtension),
        _stmt.getLong(_addedAtMs),
      )
    }
  }

  /**
   * Reads twelve columns. seasonNumber and episodeNumber are narrowed from long to Int;
   * positionMs, durationMs and updatedAtMs stay longs.
   */
  private fun watchProgressRow(_stmt: SQLiteStatement): () -> WatchProgressEntity {
    val _contentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
    val _mediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
    val _title: Int = getColumnIndexOrThrow(_stmt, "title")
    val _posterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
    val _streamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
    val _positionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
    val _durationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
    val _seasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
    val _episodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
    val _episodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
    val _episodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
    val _updatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
    return {
      WatchProgressEntity(
        _stmt.getText(_contentId), _stmt.getText(_mediaType), _stmt.getText(_title), _stmt.getText(_posterUrl),
        _stmt.getText(_streamUrl), _stmt.getLong(_positionMs), _stmt.getLong(_durationMs),
        _stmt.getLong(_seasonNumber).toInt(), _stmt.getLong(_episodeNumber).toInt(), _stmt.getText(_episodeId),
        _stmt.getText(_episodeTitle), _stmt.getLong(_updatedAtMs),
      )
    }
  }

  /**
   * Reads the thirteen download columns. The order of the constructor arguments below must match
   * DownloadEntity exactly, as nothing here maps them by name.
   */
  private fun downloadRow(_stmt: SQLiteStatement): () -> DownloadEntity {
    val _downloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
    val _contentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
    val _mediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
    val _title: Int = getColumnIndexOrThrow(_stmt, "title")
    val _subtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
    val _posterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
    val _sourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
    val _localFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
    val _downloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
    val _totalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
    val _status: Int = getColumnIndexOrThrow(_stmt, "status")
    val _errorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
    val _updatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
    return {
      DownloadEntity(
        _stmt.getText(_downloadId), _stmt.getText(_contentId), _stmt.getText(_mediaType), _stmt.getText(_title),
        _stmt.getText(_subtitle), _stmt.getText(_posterUrl), _stmt.getText(_sourceUrl), _stmt.getText(_localFilePath),
        _stmt.getLong(_downloadedBytes), _stmt.getLong(_totalBytes), _stmt.getText(_status), _stmt.getText(_errorMessage),
        _stmt.getLong(_updatedAtMs),
      )
    }
  }

  /**
   * The companion only exposes getRequiredConverters, which reports the type converters this DAO
   * needs.
   */
  public companion object {
    /** No column needs a type converter: every one is TEXT or INTEGER. */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
