package com.misano.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's Room database. Its schema (version 3) and DAO are implemented by MisaNoDatabase_Impl and
 * MisaNoDao_Impl, which Room finds by name when the database is built.
 */
@Database(
    entities = [
        LiveCategoryEntity::class,
        LiveChannelEntity::class,
        VodCategoryEntity::class,
        VodMovieEntity::class,
        SeriesCategoryEntity::class,
        SeriesItemEntity::class,
        FavoriteEntity::class,
        WatchProgressEntity::class,
        DownloadEntity::class,
        RecentChannelEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class MisaNoDatabase : RoomDatabase() {

    abstract fun misaNoDao(): MisaNoDao

    companion object {
        private const val DATABASE_NAME = "var_tv.db"

        @Volatile
        private var instance: MisaNoDatabase? = null

        /**
         * One database per process: every caller shares the first instance built. No migrations
         * exist for the earlier schema versions, so an older file is dropped and recreated (the
         * catalogue is re-synced from the server).
         */
        fun getInstance(context: Context): MisaNoDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, MisaNoDatabase::class.java, DATABASE_NAME)
                    .fallbackToDestructiveMigration(dropAllTables = true)
                    .build()
                    .also { instance = it }
            }
    }
}
