/*
 * Stands in for the app's update and announcement host (config.example, RemoteConfigManager's default
 * URL https://config.example/app/update.json; media-app.example, RemoteAppConfig.UPDATE_CONFIG_URL):
 * /app/update.json is stubs/data/config.json, and /app/<name>.apk the APK files of stubs/data/apk
 * (with Range, as an update download may resume).
 */
package com.misano.stubs

import java.io.File

internal class RemoteConfig(private val dataDir: File) {

    fun handle(request: Request): Response {
        val path = request.path
        return when {
            path == "/app/update.json" -> {
                // Parsed and written again, so a broken data file shows up here rather than in the app.
                val config = Json.read(File(dataDir, "config.json"))
                json(config)
            }
            path.startsWith("/app/") && path.endsWith(".apk") -> {
                val file = File(dataDir, "apk/" + path.removePrefix("/app/"))
                if (path.contains("..") || !file.isFile) return text(404, "Not found")
                Response(200, "application/vnd.android.package-archive", Body.FileBody(file))
            }
            else -> text(404, "Not found")
        }
    }

    companion object {
        val HOSTS = setOf("config.example", "media-app.example")
    }
}
