package com.misano.app.data.repository

/** Result of a catalogue sync: the numbers of channels, movies and series, and when it ran. */
data class SyncSummary(
    val liveCount: Int,
    val moviesCount: Int,
    val seriesCount: Int,
    val syncedAtMs: Long,
)
