package com.misano.app.data.model

/**
 * fromId matches these ids exactly and case-sensitively.
 */
enum class MediaType(val id: String) {
    LIVE("live"),
    MOVIE("movie"),
    SERIES("series");

    companion object {
        // Unknown or missing ids fall back to LIVE.
        fun fromId(id: String?): MediaType = entries.firstOrNull { it.id == id } ?: LIVE
    }
}
