/*
 * Accent colour choices, looked up by stored id string.
 */
package com.misano.app.data.model

enum class AppAccentColor(val id: String) {
    RED("red"),
    BLUE("blue"),
    GREEN("green"),
    PURPLE("purple"),
    GOLD("gold");

    companion object {
        /**
         * A null or unknown id falls back to RED.
         */
        fun fromId(id: String?): AppAccentColor {
            return entries.firstOrNull { it.id == id } ?: RED
        }
    }
}
