/*
 * Downloads media over HTTP or HTTPS into app storage and keeps one database row per download id
 * in step with its progress, using the DAO. startOrResumeDownload starts one lazy coroutine per id
 * on an IO scope and registers it in a concurrent map, so at most one job owns an id. The job
 * streams the response body into a file and resumes with a Range header when a partial file
 * already exists. pauseDownload and deleteDownload take the job out of the map, cancel it and wait
 * for it, then update or remove the row. resumeDownload rebuilds the arguments from the stored row
 * and calls startOrResumeDownload again.
 */
package com.misano.app.data.download

import android.content.Context
import android.os.Environment
import com.misano.app.data.local.DownloadEntity
import com.misano.app.data.local.MisaNoDao
import com.misano.app.data.model.DownloadStatus
import com.misano.app.data.model.MediaType
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class MediaDownloadManager(
    private val context: Context,
    private val dao: MisaNoDao
) {
    /**
     * SupervisorJob keeps one failed download from cancelling the scope or its sibling downloads;
     * Dispatchers.IO suits the blocking reads and writes in the copy loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a download id to the job that owns it; pause and delete remove entries, and each job
     * removes only its own entry when it ends.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()
    /**
     * Built on first use and shared by every download; the read timeout limits each single read,
     * not the whole transfer.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    private fun downloadsRootDir(): File {
        // getExternalFilesDir returns null when external storage is unavailable, and then
        // app-internal storage is used instead.
        val base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        val dir = File(base, "var_tv_downloads")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun safeTargetFile(downloadId: String, fallbackExtension: String): File {
        val root = downloadsRootDir()
        // Each disallowed character becomes one underscore, e.g. "ep/12:3" gives "ep_12_3", capped
        // at 64 characters; ifBlank applies only to an empty id, since every other character
        // survives as itself or as an underscore.
        val safeId = downloadId.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(64).ifBlank { "media" }
        // Only letters and digits are kept, then at most five, e.g. "m3u8?x" gives "m3u8x"; "mp4"
        // is used when nothing remains.
        val safeExt = fallbackExtension.replace(Regex("[^a-zA-Z0-9]"), "").take(5).ifBlank { "mp4" }
        val target = File(root, "$safeId.$safeExt")
        val rootPath = root.canonicalPath
        val targetPath = target.canonicalPath
        // Comparing canonical paths ensures the file resolves to a direct child of the root;
        // otherwise require throws IllegalArgumentException.
        require(targetPath.startsWith(rootPath + File.separator)) {
            "Invalid download file path"
        }
        return target
    }

    /**
     * Returns at once, with the work done in a launched job; an unparseable or non-HTTP URL, or an
     * id whose job is still active, is ignored without touching the database.
     */
    fun startOrResumeDownload(
        downloadId: String,
        contentId: String,
        mediaType: MediaType,
        title: String,
        subtitle: String,
        posterUrl: String,
        sourceUrl: String,
        containerExtension: String = "mp4"
    ) {
        val safeUrl = sourceUrl.trim()
        val parsed = safeUrl.toHttpUrlOrNull() ?: return
        if (parsed.scheme != "http" && parsed.scheme != "https") return
        // A quick early check only; the atomic registration at the end of this method is what
        // decides which job runs.
        if (activeJobs[downloadId]?.isActive == true) return
        // LAZY so the body does not run until this job has won its place in activeJobs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val existing = dao.getDownloadById(downloadId)
            // A finished file is kept as it is: a Range request past its end would be refused (416).
            if (existing?.status == DownloadStatus.COMPLETED.id && isLocalFilePlayable(existing.localFilePath)) return@launch
            // A stored path is reused so a resume appends to the same partial file; only without
            // one is a new sanitized name built.
            val targetFile =
                existing?.localFilePath?.takeIf { it.isNotBlank() }?.let { File(it) }
                    ?: safeTargetFile(downloadId, containerExtension)
            // The partial file's length is the resume offset for the Range header.
            val existingBytes = if (targetFile.exists()) targetFile.length() else 0L
            val initialTotal = existing?.totalBytes ?: 0L
            // The server's total once the response is read, so that a pause keeps it in the row.
            var knownTotal = initialTotal

            // The row is marked DOWNLOADING before any network call, keeping the stored total
            // until the server reports a new one.
            dao.upsertDownload(
                DownloadEntity(
                    downloadId = downloadId,
                    contentId = contentId,
                    mediaType = mediaType.id,
                    title = title,
                    subtitle = subtitle,
                    posterUrl = posterUrl,
                    sourceUrl = safeUrl,
                    localFilePath = targetFile.absolutePath,
                    downloadedBytes = existingBytes,
                    totalBytes = initialTotal,
                    status = DownloadStatus.DOWNLOADING.id,
                    errorMessage = "",
                    updatedAtMs = System.currentTimeMillis()
                )
            )

            try {
                // For example, 1,048,576 bytes on disk give the header "Range: bytes=1048576-".
                val request = Request.Builder()
                    .url(parsed)
                    .header("User-Agent", "MISANO/1.0 (Android; IPTV Player)")
                    .apply {
                        if (existingBytes > 0L) {
                            header("Range", "bytes=$existingBytes-")
                        }
                    }
                    .build()

                // execute() blocks this IO thread; use closes the response on every return path,
                // including the early returns.
                client.newCall(request).execute().use { response ->
                    if (response.code == 403 || response.code == 405) {
                        // The on-disk byte count is kept, so the partial file stays recorded for a
                        // later attempt.
                        dao.updateDownloadProgress(
                            downloadId = downloadId,
                            downloadedBytes = existingBytes,
                            totalBytes = initialTotal,
                            status = DownloadStatus.FAILED.id,
                            errorMessage = "Provider does not allow downloading this item (HTTP ${response.code})",
                            updatedAtMs = System.currentTimeMillis()
                        )
                        return@launch
                    }
                    if (!response.isSuccessful && response.code != 206) {
                        // Any other status outside 2xx, including 416 for a range past the end,
                        // marks the row FAILED with the code.
                        dao.updateDownloadProgress(
                            downloadId = downloadId,
                            downloadedBytes = existingBytes,
                            totalBytes = initialTotal,
                            status = DownloadStatus.FAILED.id,
                            errorMessage = "HTTP ${response.code}",
                            updatedAtMs = System.currentTimeMillis()
                        )
                        return@launch
                    }

                    val mime = response.header("Content-Type").orEmpty().lowercase()
                    if (mime.contains("mpegurl") || mime.contains("text/html")) {
                        // Playlist and HTML responses are refused; the row's counts are reset to
                        // zero, but the file on disk is not touched.
                        dao.updateDownloadProgress(
                            downloadId = downloadId,
                            downloadedBytes = 0L,
                            totalBytes = 0L,
                            status = DownloadStatus.FAILED.id,
                            errorMessage = "Stream format cannot be saved directly",
                            updatedAtMs = System.currentTimeMillis()
                        )
                        return@launch
                    }

                    val body = response.body ?: error("Empty response body")
                    // Append to the partial file only when the server honoured the range request.
                    val append = response.code == 206 && existingBytes > 0L
                    // When the server ignores the Range header and answers 200, counting starts at
                    // zero and the file is overwritten rather than appended to.
                    var downloadedBytes = if (append) existingBytes else 0L
                    val serverBytes = body.contentLength()
                    val totalBytes =
                        when {
                            // contentLength() is -1 when unknown, and then the stored total is
                            // kept. Example: 1,000 bytes on disk and a 206 with 4,000 bytes give
                            // 5,000; a 200 with 5,000 bytes gives 5,000.
                            serverBytes <= 0L -> initialTotal
                            append -> existingBytes + serverBytes
                            else -> serverBytes
                        }
                    // Copied out so the cancellation handler can store the server's total.
                    knownTotal = totalBytes

                    targetFile.parentFile?.mkdirs()
                    // With append false, FileOutputStream truncates any existing partial file.
                    FileOutputStream(targetFile, append).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(32 * 1024)
                            var lastProgressAt = 0L
                            while (true) {
                                // The blocking read never suspends, so a pause or delete is noticed here.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                downloadedBytes += read
                                val now = System.currentTimeMillis()
                                // Limits database writes to about one every 400 ms; the first
                                // chunk is always reported because lastProgressAt starts at zero.
                                if (now - lastProgressAt >= 400) {
                                    lastProgressAt = now
                                    // maxOf keeps the reported total from falling below the bytes
                                    // received when the server's length was unknown or too small.
                                    dao.updateDownloadProgress(
                                        downloadId = downloadId,
                                        downloadedBytes = downloadedBytes,
                                        totalBytes = maxOf(totalBytes, downloadedBytes),
                                        status = DownloadStatus.DOWNLOADING.id,
                                        errorMessage = "",
                                        updatedAtMs = now
                                    )
                                }
                            }
                            output.flush()
                        }
                    }
                    // The size is taken from disk, so earlier appended bytes are counted too.
                    val finalSize = if (targetFile.exists()) targetFile.length() else 0L
                    // An empty body leaves a zero-length file, which is marked FAILED instead of
                    // COMPLETED.
                    if (!targetFile.exists() || !targetFile.isFile || finalSize <= 0L) {
                        dao.updateDownloadProgress(
                            downloadId = downloadId,
                            downloadedBytes = 0L,
                            totalBytes = totalBytes,
                            status = DownloadStatus.FAILED.id,
                            errorMessage = "Downloaded file is empty or missing",
                            updatedAtMs = System.currentTimeMillis()
                        )
                        return@launch
                    }
                    dao.updateDownloadProgress(
                        downloadId = downloadId,
                        downloadedBytes = finalSize,
                        totalBytes = maxOf(totalBytes, finalSize),
                        status = DownloadStatus.COMPLETED.id,
                        errorMessage = "",
                        updatedAtMs = System.currentTimeMillis()
                    )
                }
            } catch (cancelled: CancellationException) {
                // Progress is taken from the file on disk, so the next Range offset starts exactly
                // where the written data ends. NonCancellable lets this write run in the cancelled job.
                val fileSize = if (targetFile.exists()) targetFile.length() else existingBytes
                withContext(NonCancellable) {
                    dao.updateDownloadProgress(
                        downloadId = downloadId,
                        downloadedBytes = fileSize,
                        totalBytes = maxOf(knownTotal, fileSize),
                        status = DownloadStatus.PAUSED.id,
                        errorMessage = "",
                        updatedAtMs = System.currentTimeMillis()
                    )
                }
            } catch (error: Exception) {
                // Other failures keep the bytes already written, so a later resume continues from
                // them; the total falls back to the value stored before this attempt.
                val fileSize = if (targetFile.exists()) targetFile.length() else existingBytes
                dao.updateDownloadProgress(
                    downloadId = downloadId,
                    downloadedBytes = fileSize,
                    totalBytes = maxOf(initialTotal, fileSize),
                    status = DownloadStatus.FAILED.id,
                    errorMessage = error.localizedMessage ?: "Download failed",
                    updatedAtMs = System.currentTimeMillis()
                )
            } finally {
                // Only this job's own entry: after a quick pause and resume it is the new job's.
                activeJobs.remove(downloadId, coroutineContext.job)
            }
        }
        // Registered atomically, so of two calls that arrive together only one job starts.
        val registered = activeJobs.compute(downloadId) { _, old -> if (old?.isCompleted == false) old else job }
        // The losing job never started, so cancelling it discards it without running its body or
        // touching the row.
        if (registered === job) job.start() else job.cancel()
    }

    fun pauseDownload(downloadId: String) {
        // The job is cancelled and awaited first, so its last write cannot land after this one.
        // The row is then switched to PAUSED only if it is still DOWNLOADING or QUEUED, so
        // COMPLETED and FAILED rows keep their status.
        val job = activeJobs.remove(downloadId)
        scope.launch {
            job?.cancelAndJoin()
            val existing = dao.getDownloadById(downloadId) ?: return@launch
            // A cancelled job normally records PAUSED itself, so this check then finds PAUSED and
            // writes nothing; it updates only rows still left DOWNLOADING or QUEUED.
            if (existing.status == DownloadStatus.DOWNLOADING.id || existing.status == DownloadStatus.QUEUED.id) {
                dao.updateDownloadProgress(
                    downloadId = downloadId,
                    downloadedBytes = existing.downloadedBytes,
                    totalBytes = existing.totalBytes,
                    status = DownloadStatus.PAUSED.id,
                    errorMessage = "",
                    updatedAtMs = System.currentTimeMillis()
                )
            }
        }
    }

    fun resumeDownload(downloadId: String) {
        scope.launch {
            val existing = dao.getDownloadById(downloadId) ?: return@launch
            // The extension is taken from the stored path, e.g. ".../ab.mkv" gives "mkv", and
            // "mp4" when the path has no dot.
            startOrResumeDownload(
                downloadId = existing.downloadId,
                contentId = existing.contentId,
                mediaType = MediaType.fromId(existing.mediaType),
                title = existing.title,
                subtitle = existing.subtitle,
                posterUrl = existing.posterUrl,
                sourceUrl = existing.sourceUrl,
                containerExtension = existing.localFilePath.substringAfterLast('.', "mp4")
            )
        }
    }

    /**
     * Removes both the file and the row, running in the background so the caller is not blocked.
     */
    fun deleteDownload(downloadId: String) {
        val job = activeJobs.remove(downloadId)
        scope.launch {
            // Awaited so that the job cannot write the file or the row again after they are deleted.
            job?.cancelAndJoin()
            val existing = dao.getDownloadById(downloadId)
            existing?.localFilePath
                ?.takeIf { it.isNotBlank() }
                ?.let { path ->
                    runCatching {
                        val file = File(path)
                        if (file.exists()) file.delete()
                    }
                }
            dao.deleteDownload(downloadId)
        }
    }

    companion object {
        /**
         * Checks that a path is a non-empty existing regular file; the download job uses it to
         * skip ids whose completed file is still present.
         */
        fun isLocalFilePlayable(localFilePath: String): Boolean {
            if (localFilePath.isBlank()) return false
            val file = File(localFilePath)
            return file.exists() && file.isFile && file.length() > 0L
        }
    }
}
