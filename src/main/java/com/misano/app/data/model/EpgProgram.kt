package com.misano.app.data.model

/**
 * One programme entry from a provider's EPG. Times are stored as raw
 * epoch seconds.
 */
data class EpgProgram(
    val title: String,
    val description: String = "",
    val startEpochSeconds: Long = 0L,
    val endEpochSeconds: Long = 0L,
)
