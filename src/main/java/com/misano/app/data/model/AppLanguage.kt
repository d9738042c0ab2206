/*
 * Supported UI languages, looked up by language code.
 */
package com.misano.app.data.model

enum class AppLanguage(val code: String) {
    ARABIC("ar"),
    ENGLISH("en");

    companion object {
        /**
         * A null or unmatched code falls back to ARABIC.
         */
        fun fromCode(code: String?): AppLanguage {
            return entries.firstOrNull { it.code == code } ?: ARABIC
        }
    }
}
