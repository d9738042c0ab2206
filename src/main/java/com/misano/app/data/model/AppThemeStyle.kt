/*
 * Theme styles, each keyed by a string id for storage.
 */
package com.misano.app.data.model

enum class AppThemeStyle(val id: String) {
    CLASSIC("classic"),
    GLASS("glass"),
    CINEMATIC("cinematic"),
    SPORT("sport");

    companion object {
        /**
         * Null or unmatched ids fall back to CLASSIC instead of throwing.
         */
        fun fromId(id: String?): AppThemeStyle = entries.firstOrNull { it.id == id } ?: CLASSIC
    }
}
