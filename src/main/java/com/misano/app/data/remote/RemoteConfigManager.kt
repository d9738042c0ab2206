/*
 * Downloads a JSON config document over HTTP and turns it into a RemoteAppConfig, giving null on a
 * non-success response, any thrown exception or an unusable body. fetchConfig makes the blocking
 * call on the IO dispatcher and passes the body text to parseJson. parseJson tries several
 * spellings for each field, camelCase first, and falls back to nested objects or fixed links when
 * a value is missing.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.RemoteAppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class RemoteConfigManager(
    private val httpClient: OkHttpClient = defaultClient(),
) {
    suspend fun fetchConfig(
        url: String = "https://config.example/app/update.json",
    ): RemoteAppConfig? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "MISANO/1.0 (Android; IPTV Player)")
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            // use closes the response on every path, including the early null return.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // A missing body becomes an empty string, which parseJson rejects at its "{"
                // check.
                val body = response.body?.string().orEmpty()
                parseJson(body)
            }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * Connects within 8 seconds, reads within 10 and follows redirects.
         */
        private fun defaultClient() = OutsideHosts.install(OkHttpClient.Builder())
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()

        fun parseJson(rawJson: String): RemoteAppConfig? {
            val trimmed = rawJson.trim()
            // Arrays and non-JSON text such as an HTML error page return null here without
            // throwing.
            if (!trimmed.startsWith("{")) return null

            return try {
                val json = JSONObject(trimmed)
                // The inner optInt is only the fallback, so {"version_code": 42} gives 42 and a
                // document with neither key gives 0.
                val versionCode = json.optInt("versionCode", json.optInt("version_code", 0))
                val versionName = json.firstNonBlank("versionName", "version_name", "version")
                val apkUrl = json.firstNonBlank("apkUrl", "apk_url", "downloadUrl", "download_url", "url")
                val forceUpdate = json.optBoolean("forceUpdate", json.optBoolean("force_update", false))
                val changelog = json.firstNonBlank("changelog", "whatsNew", "whats_new", "notes")
                val support = json.optJSONObject("support")
                // The order is top-level keys, then the "support" object, then a fixed link, so
                // this value is never blank.
                val whatsapp = json.firstNonBlank("whatsappUrl", "whatsapp_url", "whatsapp")
                    .ifBlank { support?.firstNonBlank("whatsappUrl", "whatsapp_url", "whatsapp").orEmpty() }
                    .ifBlank { "https://config.example/whatsapp" }
                val telegram = json.firstNonBlank("telegramUrl", "telegram_url", "telegram")
                    .ifBlank { support?.firstNonBlank("telegramUrl", "telegram_url", "telegram").orEmpty() }
                    .ifBlank { "https://config.example/telegram" }
                val announcement = json.optJSONObject("announcement")
                // When "announcement" is a plain string, optJSONObject returns null and the last
                // line reads that string. When it is an object whose text keys are blank, the
                // top-level message keys are used instead.
                val announcementMessage = announcement
                    ?.firstNonBlank("message", "text", "title")
                    ?.ifBlank { json.firstNonBlank("announcementMessage", "announcement_message") }
                    ?: json.firstNonBlank("announcementMessage", "announcement_message", "announcement")
                // An object's "enabled" flag wins and defaults to whether a message exists.
                // Without the object, explicit top-level flags decide, then message presence.
                val announcementEnabled = announcement?.optBoolean("enabled", announcementMessage.isNotBlank())
                    ?: when {
                        json.has("announcementEnabled") -> json.optBoolean("announcementEnabled", false)
                        json.has("announcement_enabled") -> json.optBoolean("announcement_enabled", false)
                        announcementMessage.isNotBlank() -> true
                        else -> false
                    }
                RemoteAppConfig(
                    versionCode = versionCode,
                    versionName = versionName,
                    apkUrl = apkUrl,
                    forceUpdate = forceUpdate,
                    changelog = changelog,
                    whatsappUrl = whatsapp,
                    telegramUrl = telegram,
                    announcementEnabled = announcementEnabled && announcementMessage.isNotBlank(),
                    announcementMessage = announcementMessage,
                )
            } catch (_: Exception) {
                null
            }
        }

        // Returns the trimmed value of the first key holding a non-blank string, or an empty string.
        private fun JSONObject.firstNonBlank(vararg keys: String): String {
            // A number or boolean under a key is skipped, because opt returns a non-String for it.
            for (key in keys) {
                if (!isNull(key)) {
                    val value = opt(key)
                    if (value is String && value.isNotBlank()) return value.trim()
                }
            }
            return ""
        }
    }
}
