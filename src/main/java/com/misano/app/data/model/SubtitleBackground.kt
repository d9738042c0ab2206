/*
 * Subtitle background options, each pairing a stored id with an ARGB colour.
 */
package com.misano.app.data.model

enum class SubtitleBackground(val id: String, val argb: Int) {
    TRANSPARENT("transparent", 0x00000000),
    /**
     * Hex literals above Int range are typed Long, so toInt() keeps the same 32 bits as an Int.
     */
    DARK("dark", 0xB8000000.toInt());

    companion object {
        /**
         * Null or unmatched ids fall back to TRANSPARENT.
         */
        fun fromId(id: String?): SubtitleBackground =
            entries.firstOrNull { it.id == id } ?: TRANSPARENT
    }
}
