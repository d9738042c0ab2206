/*
 * Subtitle font family choices, keyed by the id string they are stored under.
 */
package com.misano.app.data.model

enum class SubtitleFontFamily(val id: String) {
    CAIRO("cairo"),
    DEFAULT("default"),
    BOLD("bold"),
    ITALIC_LIGHT("italic_light");

    companion object {
        /**
         * Null or unmatched ids fall back to CAIRO.
         */
        fun fromId(id: String?): SubtitleFontFamily =
            entries.firstOrNull { it.id == id } ?: CAIRO
    }
}
