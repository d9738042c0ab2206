package com.misano.app.data.model

/** User-selectable live-stream transport. */
enum class LiveStreamFormat(val extension: String) {
    AUTO("auto"), HLS("m3u8"), MPEG_TS("ts");

    /** Path extension used in the stream URL. */
    val urlExtension: String get() = when (this) {
        // AUTO builds the same .m3u8 URL as HLS.
        AUTO, HLS -> "m3u8"
        MPEG_TS -> "ts"
    }

    companion object {
        /**
         * Null or unmatched input yields AUTO.
         */
        fun fromExtension(ext: String?): LiveStreamFormat =
            entries.firstOrNull { it.extension == ext } ?: AUTO
    }
}
