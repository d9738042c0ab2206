/*
 * Subtitle text colours, each pairing a stored id with an ARGB integer.
 */
package com.misano.app.data.model

enum class SubtitleColor(val id: String, val argb: Int) {
    WHITE("white", 0xFFFFFFFF.toInt()),
    YELLOW("yellow", 0xFFFFEB3B.toInt()),
    CYAN("cyan", 0xFF00E5FF.toInt()),
    GREEN("green", 0xFF4ADE80.toInt());

    companion object {
        /**
         * Null or unknown ids give WHITE.
         */
        fun fromId(id: String?): SubtitleColor =
            entries.firstOrNull { it.id == id } ?: WHITE
    }
}
