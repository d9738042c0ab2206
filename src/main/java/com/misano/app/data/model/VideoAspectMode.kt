/*
 * Aspect modes keyed by string id; unknown or null ids become FIT.
 */
package com.misano.app.data.model

enum class VideoAspectMode(val id: String) {
    FIT("fit"),
    FILL("fill"),
    ZOOM("zoom");

    companion object {
        fun fromId(id: String?): VideoAspectMode = entries.find { it.id == id } ?: FIT
    }
}
