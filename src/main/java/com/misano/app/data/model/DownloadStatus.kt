/*
 * Lists the download states, each keyed by a string id.
 */
package com.misano.app.data.model

enum class DownloadStatus(val id: String) {
    QUEUED("queued"),
    DOWNLOADING("downloading"),
    PAUSED("paused"),
    COMPLETED("completed"),
    FAILED("failed"),
    ;

    companion object {
        /**
         * Null or unrecognised ids map to QUEUED instead of throwing.
         */
        fun fromId(id: String?): DownloadStatus = values().firstOrNull { it.id == id } ?: QUEUED
    }
}
