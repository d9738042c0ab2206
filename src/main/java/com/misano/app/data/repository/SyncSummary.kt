package com.misano.app.data.repository

/** Сводка синхронизации: число каналов, фильмов и сериалов и время синхронизации. */
data class SyncSummary(
    val liveCount: Int,
    val moviesCount: Int,
    val seriesCount: Int,
    val syncedAtMs: Long,
)
