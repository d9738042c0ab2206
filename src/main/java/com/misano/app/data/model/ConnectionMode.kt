/*
 * Lists the two connection modes, each keyed by a string id.
 */
package com.misano.app.data.model

enum class ConnectionMode(val id: String) {
    XTREAM_API("xtream"),
    M3U_PLAYLIST("m3u"),
    ;

    companion object {
        /**
         * Null or unknown ids fall back to XTREAM_API.
         */
        fun fromId(id: String?): ConnectionMode = values().firstOrNull { it.id == id } ?: XTREAM_API
    }
}
