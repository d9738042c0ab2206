package com.misano.app.data.remote

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the update APK named by the remote config and hands it to the system package installer.
 *
 * The file goes to the cache folder `updates/`, which res/xml/file_paths.xml shares through the
 * manifest's FileProvider, because the installer cannot read the app's private files directly.
 */
class AppUpdateManager(
    context: Context,
    private val httpClient: OkHttpClient = defaultClient(),
) {
    private val appContext = context.applicationContext

    /**
     * [onProgress] receives 0..1 while the body arrives (only when the server sends its length).
     * The install permission is checked before downloading, so no data is spent on an APK the app
     * may not install.
     */
    suspend fun downloadAndLaunchInstaller(
        apkUrl: String,
        onProgress: (Float) -> Unit,
    ): ApkInstallResult = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !appContext.packageManager.canRequestPackageInstalls()
        ) {
            return@withContext ApkInstallResult.NeedsInstallPermission
        }
        try {
            val apkFile = File(File(appContext.cacheDir, "updates").apply { mkdirs() }, APK_FILE_NAME)
            val request = Request.Builder()
                .url(apkUrl)
                .header("User-Agent", IptvNetworkClient.USER_AGENT)
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext ApkInstallResult.Failed("HTTP ${response.code}")
                }
                val body = response.body ?: return@withContext ApkInstallResult.Failed("Empty response")
                val total = body.contentLength()
                var received = 0L
                body.byteStream().use { input ->
                    apkFile.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            received += read
                            if (total > 0) onProgress((received.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            if (apkFile.length() == 0L) return@withContext ApkInstallResult.Failed("Empty download")
            onProgress(1f)

            val uri = FileProvider.getUriForFile(appContext, FILE_PROVIDER_AUTHORITY, apkFile)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME_TYPE)
                // The application context has no task of its own, and the installer needs read access.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            appContext.startActivity(intent)
            ApkInstallResult.InstallerLaunched
        } catch (e: Exception) {
            ApkInstallResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    companion object {
        /** Declared on the FileProvider in AndroidManifest.xml. */
        const val FILE_PROVIDER_AUTHORITY = "com.misano.app.fileprovider"
        private const val APK_FILE_NAME = "update.apk"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

        private fun defaultClient(): OkHttpClient = OutsideHosts.install(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true),
        ).build()
    }
}
