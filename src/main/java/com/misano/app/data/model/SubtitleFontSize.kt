/*
 * Subtitle size presets keyed by a stored id, each with a fractional size that grows from SMALL to
 * LARGE.
 */
package com.misano.app.data.model

enum class SubtitleFontSize(val id: String, val fractionalSize: Float) {
    SMALL("small", 0.042f),
    MEDIUM("medium", 0.056f),
    LARGE("large", 0.074f);

    companion object {
        /**
         * Null or unmatched ids give MEDIUM.
         */
        fun fromId(id: String?): SubtitleFontSize =
            entries.firstOrNull { it.id == id } ?: MEDIUM
    }
}
