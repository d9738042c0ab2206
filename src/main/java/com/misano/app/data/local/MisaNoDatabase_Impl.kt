/*
 * Backs the app's local Room database by handing Room the hooks it needs to create, drop, check
 * and observe ten tables, plus the one DAO instance. When Room opens a connection it drives the
 * delegate built in createOpenDelegate: a fresh file gets every table and index from
 * createAllTables along with a row in room_master_table holding the identity hash, while an
 * existing file is checked table by table in onValidateSchema. The same ten table names are
 * repeated in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, so adding, renaming or removing a table means editing every one of those lists
 * together. This class declares no migrations and no auto-migration specs.
 */
package com.misano.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Subclass of MisaNoDatabase that fills in RoomDatabase's abstract hooks; apart from the lazily
 * built DAO it holds no state of its own, so each override returns a fresh object or a fixed
 * answer.
 */
class MisaNoDatabase_Impl : MisaNoDatabase() {
  /**
   * lazy with default Kotlin settings is synchronized. At most one MisaNoDao_Impl is built, on the
   * first misaNoDao() call, and every caller shares it.
   */
  private val _misaNoDao: Lazy<MisaNoDao> = lazy {
    // The DAO gets this database instance, so its queries and transactions run through the
    // connections and invalidation tracker this class sets up.
    MisaNoDao_Impl(this)
  }

  /**
   * Builds a new delegate on each call; Room calls its methods while opening a connection, first
   * to create or migrate and then to validate and open.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version, 3, followed by two hash strings; the first must be
    // identical to the literal inserted into room_master_table in createAllTables, because Room
    // compares the stored value with it on open and rejects a file whose hash differs.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "0aceaf61da13a68ef598f0a844939440", "3f3a10a64a9322b8b64aff2597fbbd12") {
      // Runs against a database that has no tables yet; IF NOT EXISTS turns each statement into a
      // no-op for an object already present. Every column is NOT NULL, so inserting a null value
      // into any of them makes SQLite reject the write.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `live_categories` (`categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`categoryId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `live_channels` (`streamId` TEXT NOT NULL, `name` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `logoUrl` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `epgChannelId` TEXT NOT NULL, `streamNumber` INTEGER NOT NULL, PRIMARY KEY(`streamId`))")
        // Index names and columns here must match the TableInfo.Index entries for live_channels in
        // onValidateSchema exactly, or a freshly created file would fail its own validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_live_channels_categoryId` ON `live_channels` (`categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_live_channels_name` ON `live_channels` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vod_categories` (`categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`categoryId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vod_movies` (`streamId` TEXT NOT NULL, `name` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `rating` TEXT NOT NULL, `year` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `addedTimestamp` INTEGER NOT NULL, PRIMARY KEY(`streamId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_movies_categoryId` ON `vod_movies` (`categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_movies_name` ON `vod_movies` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_categories` (`categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`categoryId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_items` (`seriesId` TEXT NOT NULL, `name` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `coverUrl` TEXT NOT NULL, `plot` TEXT NOT NULL, `rating` TEXT NOT NULL, `releaseDate` TEXT NOT NULL, `genre` TEXT NOT NULL, PRIMARY KEY(`seriesId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_categoryId` ON `series_items` (`categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_name` ON `series_items` (`name`)")
        // The composite key (contentId, mediaType) lets the same contentId be a favorite once per
        // media type; a second row with the same pair collides with the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`contentId` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `title` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `extraUrl` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `addedAtMs` INTEGER NOT NULL, PRIMARY KEY(`contentId`, `mediaType`))")
        // Keyed the same way as favorites, so the table holds at most one row per contentId and
        // mediaType pair; the season and episode columns describe that single row rather than
        // adding a row per episode.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_progress` (`contentId` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `title` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `seasonNumber` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `episodeId` TEXT NOT NULL, `episodeTitle` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`contentId`, `mediaType`))")
        // Keyed by downloadId alone, so several download rows may share one contentId and
        // mediaType; status and errorMessage are plain TEXT with no CHECK constraint.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`downloadId` TEXT NOT NULL, `contentId` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `localFilePath` TEXT NOT NULL, `downloadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `errorMessage` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`downloadId`))")
        // Keyed by streamId, so a channel has at most one row here; watchedAtMs is the only
        // indexed column in this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recent_channels` (`streamId` TEXT NOT NULL, `name` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `logoUrl` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `epgChannelId` TEXT NOT NULL, `streamNumber` INTEGER NOT NULL, `watchedAtMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_channels_watchedAtMs` ON `recent_channels` (`watchedAtMs`)")
        // room_master_table is Room's own bookkeeping table. INSERT OR REPLACE on the fixed id 42
        // means running createAllTables twice still leaves exactly one hash row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0aceaf61da13a68ef598f0a844939440')")
      }

      // Drops only the ten entity tables. SQLite removes a table's indexes along with it, and
      // room_master_table is left in place. Order does not matter because no table declares a
      // foreign key.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `live_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `live_channels`")
        connection.execSQL("DROP TABLE IF EXISTS `vod_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `vod_movies`")
        connection.execSQL("DROP TABLE IF EXISTS `series_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `series_items`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `downloads`")
        connection.execSQL("DROP TABLE IF EXISTS `recent_channels`")
      }

      // Left empty, so a newly created database starts with no seed rows in any table.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers this connection with the invalidation tracker; without this step, writes made
        // through the connection would not reach observers of the tables listed in
        // createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      // Called before any migration step runs.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's full-text-search sync triggers before migrating; none of the tables above
        // is an FTS table, so the call only matters if such triggers are already in the file.
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations; validation in onValidateSchema still follows.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo, reads the real one with read(connection,
      // name) and compares them. It returns at the first mismatch, so later tables go unchecked in
      // that run. Only when all ten match does it return a valid result.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsLiveCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, notNull, primary-key position, default value
        // and origin; position 1 marks the first key column, and 0 marks a column outside the key.
        _columnsLiveCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveCategories.put("categoryName", TableInfo.Column("categoryName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign-key and index sets are part of the expectation, so an existing
        // live_categories table carrying any foreign key or index would not be equal.
        val _foreignKeysLiveCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLiveCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLiveCategories: TableInfo = TableInfo("live_categories", _columnsLiveCategories, _foreignKeysLiveCategories, _indicesLiveCategories)
        // Reads the table's layout from the open connection. This is the "Found" side of the
        // comparison and of the error text.
        val _existingLiveCategories: TableInfo = read(connection, "live_categories")
        // A single differing column type, nullability, key position or index makes the two
        // TableInfo values unequal, and Room then treats the file as not matching this schema.
        if (!_infoLiveCategories.equals(_existingLiveCategories)) {
          // trimMargin strips everything up to and including each "|", so the message reads
          // "live_categories(com.misano.app.data.local.LiveCategoryEntity).", then " Expected:"
          // and the expected dump, then a blank line, " Found:" and the actual dump.
          return RoomOpenDelegate.ValidationResult(false, """
              |live_categories(com.misano.app.data.local.LiveCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoLiveCategories + """

              | Found:
              |""".trimMargin() + _existingLiveCategories)
        }
        // live_channels expects the seven columns created in createAllTables, with streamId alone
        // as the primary key.
        val _columnsLiveChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLiveChannels.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannels.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannels.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannels.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannels.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannels.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannels.put("streamNumber", TableInfo.Column("streamNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLiveChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLiveChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. A UNIQUE index, a
        // different name or DESC ordering in the real file would all fail the comparison.
        _indicesLiveChannels.add(TableInfo.Index("index_live_channels_categoryId", false, listOf("categoryId"), listOf("ASC")))
        _indicesLiveChannels.add(TableInfo.Index("index_live_channels_name", false, listOf("name"), listOf("ASC")))
        val _infoLiveChannels: TableInfo = TableInfo("live_channels", _columnsLiveChannels, _foreignKeysLiveChannels, _indicesLiveChannels)
        val _existingLiveChannels: TableInfo = read(connection, "live_channels")
        if (!_infoLiveChannels.equals(_existingLiveChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |live_channels(com.misano.app.data.local.LiveChannelEntity).
              | Expected:
              |""".trimMargin() + _infoLiveChannels + """

              | Found:
              |""".trimMargin() + _existingLiveChannels)
        }
        // vod_categories repeats the live_categories layout under its own table name, with no
        // indexes.
        val _columnsVodCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVodCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodCategories.put("categoryName", TableInfo.Column("categoryName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVodCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVodCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVodCategories: TableInfo = TableInfo("vod_categories", _columnsVodCategories, _foreignKeysVodCategories, _indicesVodCategories)
        val _existingVodCategories: TableInfo = read(connection, "vod_categories")
        if (!_infoVodCategories.equals(_existingVodCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vod_categories(com.misano.app.data.local.VodCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoVodCategories + """

              | Found:
              |""".trimMargin() + _existingVodCategories)
        }
        // vod_movies expects nine columns; rating and year are TEXT, not INTEGER, so a file
        // storing them as INTEGER columns fails here.
        val _columnsVodMovies: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVodMovies.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodMovies.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodMovies.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodMovies.put("posterUrl", TableInfo.Column("posterUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodMovies.put("rating", TableInfo.Column("rating", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodMovies.put("year", TableInfo.Column("year", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodMovies.put("containerExtension", TableInfo.Column("containerExtension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodMovies.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodMovies.put("addedTimestamp", TableInfo.Column("addedTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVodMovies: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVodMovies: MutableSet<TableInfo.Index> = mutableSetOf()
        // These two entries mirror the CREATE INDEX statements for vod_movies on categoryId and
        // name.
        _indicesVodMovies.add(TableInfo.Index("index_vod_movies_categoryId", false, listOf("categoryId"), listOf("ASC")))
        _indicesVodMovies.add(TableInfo.Index("index_vod_movies_name", false, listOf("name"), listOf("ASC")))
        val _infoVodMovies: TableInfo = TableInfo("vod_movies", _columnsVodMovies, _foreignKeysVodMovies, _indicesVodMovies)
        val _existingVodMovies: TableInfo = read(connection, "vod_movies")
        if (!_infoVodMovies.equals(_existingVodMovies)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vod_movies(com.misano.app.data.local.VodMovieEntity).
              | Expected:
              |""".trimMargin() + _infoVodMovies + """

              | Found:
              |""".trimMargin() + _existingVodMovies)
        }
        // series_categories is checked exactly like the other two category tables.
        val _columnsSeriesCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesCategories.put("categoryName", TableInfo.Column("categoryName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeriesCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeriesCategories: TableInfo = TableInfo("series_categories", _columnsSeriesCategories, _foreignKeysSeriesCategories, _indicesSeriesCategories)
        val _existingSeriesCategories: TableInfo = read(connection, "series_categories")
        if (!_infoSeriesCategories.equals(_existingSeriesCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |series_categories(com.misano.app.data.local.SeriesCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoSeriesCategories + """

              | Found:
              |""".trimMargin() + _existingSeriesCategories)
        }
        // series_items is keyed by seriesId rather than streamId, and releaseDate is expected as
        // TEXT.
        val _columnsSeriesItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesItems.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("plot", TableInfo.Column("plot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("rating", TableInfo.Column("rating", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("releaseDate", TableInfo.Column("releaseDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("genre", TableInfo.Column("genre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeriesItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // Mirrors the categoryId and name indexes created for series_items.
        _indicesSeriesItems.add(TableInfo.Index("index_series_items_categoryId", false, listOf("categoryId"), listOf("ASC")))
        _indicesSeriesItems.add(TableInfo.Index("index_series_items_name", false, listOf("name"), listOf("ASC")))
        val _infoSeriesItems: TableInfo = TableInfo("series_items", _columnsSeriesItems, _foreignKeysSeriesItems, _indicesSeriesItems)
        val _existingSeriesItems: TableInfo = read(connection, "series_items")
        if (!_infoSeriesItems.equals(_existingSeriesItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |series_items(com.misano.app.data.local.SeriesItemEntity).
              | Expected:
              |""".trimMargin() + _infoSeriesItems + """

              | Found:
              |""".trimMargin() + _existingSeriesItems)
        }
        // favorites is the first table checked with a two-column key.
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorites.put("contentId", TableInfo.Column("contentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes mediaType the second column of the composite key; swapping the
        // positions of contentId and mediaType would no longer match the PRIMARY KEY(contentId,
        // mediaType) in the real table.
        _columnsFavorites.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("posterUrl", TableInfo.Column("posterUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("extraUrl", TableInfo.Column("extraUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("containerExtension", TableInfo.Column("containerExtension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("addedAtMs", TableInfo.Column("addedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites)
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorites(com.misano.app.data.local.FavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavorites + """

              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        // watch_progress uses the same two-part key as favorites: contentId at position 1 and
        // mediaType at position 2.
        val _columnsWatchProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchProgress.put("contentId", TableInfo.Column("contentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("posterUrl", TableInfo.Column("posterUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // positionMs and durationMs are INTEGER columns with no default value, so every insert
        // must supply both.
        _columnsWatchProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("seasonNumber", TableInfo.Column("seasonNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("episodeNumber", TableInfo.Column("episodeNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("episodeId", TableInfo.Column("episodeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("episodeTitle", TableInfo.Column("episodeTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWatchProgress: TableInfo = TableInfo("watch_progress", _columnsWatchProgress, _foreignKeysWatchProgress, _indicesWatchProgress)
        val _existingWatchProgress: TableInfo = read(connection, "watch_progress")
        if (!_infoWatchProgress.equals(_existingWatchProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |watch_progress(com.misano.app.data.local.WatchProgressEntity).
              | Expected:
              |""".trimMargin() + _infoWatchProgress + """

              | Found:
              |""".trimMargin() + _existingWatchProgress)
        }
        // downloads has a single-column key; contentId and mediaType are ordinary columns here, at
        // key position 0.
        val _columnsDownloads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownloads.put("downloadId", TableInfo.Column("downloadId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("contentId", TableInfo.Column("contentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("subtitle", TableInfo.Column("subtitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("posterUrl", TableInfo.Column("posterUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("localFilePath", TableInfo.Column("localFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // downloadedBytes and totalBytes are checked only as NOT NULL INTEGER columns; nothing in
        // the schema ties one value to the other.
        _columnsDownloads.put("downloadedBytes", TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloads: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDownloads: TableInfo = TableInfo("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads)
        val _existingDownloads: TableInfo = read(connection, "downloads")
        if (!_infoDownloads.equals(_existingDownloads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |downloads(com.misano.app.data.local.DownloadEntity).
              | Expected:
              |""".trimMargin() + _infoDownloads + """

              | Found:
              |""".trimMargin() + _existingDownloads)
        }
        // recent_channels repeats the live_channels columns and adds watchedAtMs.
        val _columnsRecentChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecentChannels.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentChannels.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentChannels.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentChannels.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentChannels.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentChannels.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentChannels.put("streamNumber", TableInfo.Column("streamNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentChannels.put("watchedAtMs", TableInfo.Column("watchedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecentChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecentChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        // Only the watchedAtMs index is expected, so the categoryId and name indexes that
        // live_channels has must not be present on this table.
        _indicesRecentChannels.add(TableInfo.Index("index_recent_channels_watchedAtMs", false, listOf("watchedAtMs"), listOf("ASC")))
        val _infoRecentChannels: TableInfo = TableInfo("recent_channels", _columnsRecentChannels, _foreignKeysRecentChannels, _indicesRecentChannels)
        val _existingRecentChannels: TableInfo = read(connection, "recent_channels")
        if (!_infoRecentChannels.equals(_existingRecentChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recent_channels(com.misano.app.data.local.RecentChannelEntity).
              | Expected:
              |""".trimMargin() + _infoRecentChannels + """

              | Found:
              |""".trimMargin() + _existingRecentChannels)
        }
        // Reached only after all ten tables compared equal; the null message signals no error.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room takes this delegate as the single source of create, drop, open and validate behavior
    // for the file.
    return _openDelegate
  }

  /**
   * Lists which tables observers can be notified about; a table left out of this list would never
   * trigger a notification, even when its rows change.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty: there are no FTS tables with shadow tables and no views built on the
    // tracked tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "live_categories", "live_channels", "vod_categories", "vod_movies", "series_categories", "series_items", "favorites", "watch_progress", "downloads", "recent_channels")
  }

  public override fun clearAllTables() {
    // performClear deletes the rows of each listed table while keeping the tables and indexes; the
    // false flag tells Room that no table has foreign keys, so it need not defer foreign-key
    // checks while deleting.
    super.performClear(false, "live_categories", "live_channels", "vod_categories", "vod_movies", "series_categories", "series_items", "favorites", "watch_progress", "downloads", "recent_channels")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Maps each DAO class to the converter classes it needs; only one DAO is registered.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Type converters needed by MisaNoDao_Impl are registered under MisaNoDao, so they can be
    // supplied before the DAO is used.
    _typeConvertersMap.put(MisaNoDao::class, MisaNoDao_Impl.getRequiredConverters())
    // Every key in this map must have its converters available, so a converter list that changes
    // for MisaNoDao_Impl flows through here unchanged.
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no AutoMigrationSpec class is required for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list and ignores the specs map, so no migration steps come from this method.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds MisaNoDao_Impl through the lazy field, and every later call returns that
   * same instance.
   */
  public override fun misaNoDao(): MisaNoDao = _misaNoDao.value
}
