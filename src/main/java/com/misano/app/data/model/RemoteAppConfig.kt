/*
 * Holds remote app settings: the update version, download link, force flag, changelog, contact
 * links and an announcement. Every field has a default, so values left unset stay usable.
 */
package com.misano.app.data.model

data class RemoteAppConfig(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val forceUpdate: Boolean = false,
    val changelog: String = "",
    val whatsappUrl: String = DEFAULT_WHATSAPP_URL,
    val telegramUrl: String = DEFAULT_TELEGRAM_URL,
    val announcementEnabled: Boolean = false,
    val announcementMessage: String = ""
) {
    companion object {
        const val UPDATE_CONFIG_URL = "https://media-app.example/app/update.json"
        /**
         * Contact links fall back to these constants rather than to empty strings.
         */
        const val DEFAULT_WHATSAPP_URL = "https://media-app.example/whatsapp"
        const val DEFAULT_TELEGRAM_URL = "https://media-app.example/telegram"
    }
}
