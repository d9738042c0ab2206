/*
 * Measures download throughput and latency over HTTP and reports progress through a callback.
 * measureDownloadSpeed first takes a ping. It then streams from each fixed mirror in turn until
 * one succeeds. Only if all mirrors fail does it fetch Fast.com targets, using a token read from
 * the fast.com page script or a fixed fallback, and download from up to three of them at once into
 * one shared byte counter. Every download stops at 8 seconds or 10,000,000 bytes, fails below 64
 * KiB, and is converted to megabits per second, which classifyTier maps to a tier.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.SpeedTestTier
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Download throughput tester: HTTP mirrors first, then parallel Fast.com streams.
 */
class SpeedTestClient(
    private val httpClient: OkHttpClient = defaultClient(),
) {

    /**
     * Tries each of [PRIMARY_HTTP_PROBES] in order and returns the first success.
     *
     * If all of them fail, measures up to three Fast.com targets in parallel
     * (see [measureParallelFastStreams]).
     */
    suspend fun measureDownloadSpeed(
        onProgress: (progress: Float, currentMbps: Double?, ping: Int?) -> Unit,
    ): Result<SpeedTestMeasurement> = withContext(Dispatchers.IO) {
        // Progress moves through fixed stages: 0.05 at the start, 0.12 once ping is known, then
        // 0.15 up to 0.98 (0.96 for Fast.com) during download, and 1 on success.
        onProgress(0.05f, null, null)

        // Runs before any download, so the ping value is the same in every progress report and in
        // the result; null means no probe URL answered.
        val measuredPingMs = measurePingMs()
        onProgress(0.12f, null, measuredPingMs)

        // Holds the most recent failure. A throwable that is not an Exception becomes null here,
        // and the generic "Speed test failed" error is used instead.
        var lastError: Exception? = null
        // Mirrors are tried strictly in sequence, so a later mirror is contacted only after the
        // earlier one has returned a failure.
        for (probe in PRIMARY_HTTP_PROBES) {
            val attempt = measureHttpStreamDownload(
                downloadUrl = probe.url,
                providerName = probe.label,
                measuredPingMs = measuredPingMs,
                onProgress = onProgress,
            )
            if (attempt.isSuccess) return@withContext attempt
            lastError = attempt.exceptionOrNull() as? Exception
        }

        // Reached only when every mirror failed. A null result or an empty URL list skips Fast.com
        // entirely and leaves lastError from the mirrors.
        val fast = resolveFastTargets()
        if (fast != null && fast.urls.isNotEmpty()) {
            // take(3) caps the worker count; if fewer URLs came back, only that many streams run.
            val fastAttempt = measureParallelFastStreams(
                downloadUrls = fast.urls.take(PARALLEL_FAST_CONNECTIONS),
                providerName = buildFastProviderLabel(fast.serverLocation),
                measuredPingMs = measuredPingMs,
                onProgress = onProgress,
            )
            if (fastAttempt.isSuccess) return@withContext fastAttempt
            lastError = fastAttempt.exceptionOrNull() as? Exception
        }

        Result.failure(
            lastError ?: IllegalStateException("Speed test failed"),
        )
    }

    /**
     * Blocking call that measures round trips. Each URL gets two attempts and the smaller sample
     * wins. The first URL that yields any sample decides the result, so later URLs are contacted
     * only when both attempts on an earlier one failed.
     */
    fun measurePingMs(): Int? {
        for (pingUrl in PING_PROBE_URLS) {
            val samples = mutableListOf<Int>()
            repeat(2) {
                executeSinglePingProbe(pingUrl)?.let(samples::add)
            }
            // Example: samples of 48 and 31 ms give 31.
            if (samples.isNotEmpty()) return samples.minOrNull()
        }
        return null
    }

    /**
     * The time covers connection setup and the wait for response headers, because execute returns
     * once headers arrive. The body is not read.
     */
    private fun executeSinglePingProbe(url: String): Int? = try {
        val request = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("User-Agent", BROWSER_USER_AGENT)
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .get()
            .build()

        val startNs = System.nanoTime()
        httpClient.newCall(request).execute().use { response ->
            val elapsedMs = ((System.nanoTime() - startNs) / 1_000_000L).toInt()
            // A response faster than 1 ms is reported as 1, so a successful sample is never 0.
            val sampleMs = elapsedMs.coerceAtLeast(1)
            when {
                // Redirect codes up to 399 still count as a valid latency sample; other codes and
                // any exception give no sample.
                response.isSuccessful || response.code in 200..399 -> {
                    response.body?.close()
                    sampleMs
                }
                else -> null
            }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Streams one URL in 32 KiB reads and returns a measurement. Failures come back as
     * Result.failure: a non-2xx status, no body, fewer than 64 KiB, or any exception.
     */
    private suspend fun measureHttpStreamDownload(
        downloadUrl: String,
        providerName: String,
        measuredPingMs: Int?,
        onProgress: (progress: Float, currentMbps: Double?, ping: Int?) -> Unit,
    ): Result<SpeedTestMeasurement> {
        return try {
            val request = Request.Builder()
                .url(downloadUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("User-Agent", BROWSER_USER_AGENT)
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .get()
                .build()

            val response = httpClient.newCall(request).execute()
            // Early returns inside use still close the response before leaving the function.
            response.use { httpResponse ->
                if (!httpResponse.isSuccessful) {
                    return Result.failure(IllegalStateException("HTTP ${httpResponse.code}"))
                }

                val body = httpResponse.body ?: return Result.failure(IllegalStateException("Empty body"))
                val stream = body.byteStream()
                val buffer = ByteArray(32 * 1024)
                var bytesDownloaded = 0L
                val startNs = System.nanoTime()
                // Elapsed time (relative to startNs) of the last progress report.
                var lastReportedNs = 0L

                // The loop ends on coroutine cancellation, end of stream, 8 seconds elapsed, or
                // 10,000,000 bytes read, whichever happens first.
                while (coroutineContext.isActive) {
                    val read = stream.read(buffer)
                    if (read <= 0) break

                    bytesDownloaded += read.toLong()

                    val elapsedNs = (System.nanoTime() - startNs).coerceAtLeast(1L)
                    val elapsedMs = elapsedNs / 1_000_000L

                    // Reports at most once every 160 ms, but always on the read that reaches the
                    // byte target, so the last progress report reflects the full size.
                    if (elapsedNs - lastReportedNs >= REPORT_INTERVAL_MS * 1_000_000L ||
                        bytesDownloaded >= TARGET_DOWNLOAD_BYTES
                    ) {
                        lastReportedNs = elapsedNs
                        val currentMbps = calculateMbps(bytesDownloaded, elapsedNs)
                        // Progress follows whichever of bytes or time is further along. Example:
                        // 5,000,000 bytes after 2000 ms gives max(0.5, 0.25) = 0.5, and 0.14 + 0.5
                        // × 0.84 = 0.56.
                        val progress = (0.14f + maxOf(
                            bytesDownloaded / TARGET_DOWNLOAD_BYTES.toFloat(),
                            elapsedMs / MAX_TEST_DURATION_MS.toFloat(),
                        ) * 0.84f).coerceIn(0.15f, 0.98f)
                        onProgress(progress, currentMbps, measuredPingMs)
                    }

                    if (elapsedMs >= MAX_TEST_DURATION_MS || bytesDownloaded >= TARGET_DOWNLOAD_BYTES) break
                }

                // Duration is floored at 1 ms so a near-instant finish cannot make the rate
                // unbounded.
                val durationNs = (System.nanoTime() - startNs).coerceAtLeast(1_000_000L)
                // Results from very short transfers are rejected instead of being reported as a
                // speed.
                if (bytesDownloaded < MIN_VALID_BYTES) {
                    return Result.failure(IllegalStateException("Insufficient bytes downloaded ($bytesDownloaded B)"))
                }

                val finalMbps = calculateMbps(bytesDownloaded, durationNs)
                onProgress(1f, finalMbps, measuredPingMs)

                Result.success(
                    SpeedTestMeasurement(
                        mbps = finalMbps,
                        pingMs = measuredPingMs,
                        recommendedTier = classifyTier(finalMbps),
                        providerLabel = providerName,
                    ),
                )
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Token from the fast.com app bundle (or [FALLBACK_FAST_TOKEN]), then the v2 API, then the legacy API.
     */
    private fun resolveFastTargets(): FastSpeedTestTargets? {
        // The token lookup never fails outright; any miss in the page, script path or script falls
        // back to the fixed token.
        val token = fetchLiveFastToken() ?: FALLBACK_FAST_TOKEN

        val secureUrl =
            "https://api.fast.com/netflix/speedtest/v2?https=true&token=$token&urlCount=5"
        val legacyUrl =
            "https://api.fast.com/netflix/speedtest?https=true&token=$token&urlCount=5"

        // The sequence is lazy, so the legacy endpoint is fetched only if the v2 call fails or
        // returns no usable URLs.
        return sequenceOf(secureUrl, legacyUrl)
            .mapNotNull { endpoint ->
                val body = fetchText(endpoint) ?: return@mapNotNull null
                parseFastTargetsJson(body).takeIf { it.urls.isNotEmpty() }
            }
            .firstOrNull()
    }

    /**
     * Three steps, each able to give up with null: fetch the home page, find the app script path,
     * then fetch that script and pull the token from it.
     */
    private fun fetchLiveFastToken(): String? {
        val html = fetchText(FAST_HOME_URL) ?: return null
        val jsPath = extractFastJsPath(html) ?: return null
        val jsUrl = when {
            jsPath.startsWith("http://") || jsPath.startsWith("https://") -> jsPath
            jsPath.startsWith("/") -> "https://fast.com$jsPath"
            else -> "https://fast.com/$jsPath"
        }
        val js = fetchText(jsUrl) ?: return null
        return extractFastToken(js)
    }

    /**
     * Returns the whole body as text only for 2xx responses. Any status error, missing body or
     * exception gives null, so callers treat all failures alike.
     */
    private fun fetchText(url: String): String? = try {
        val request = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("User-Agent", BROWSER_USER_AGENT)
            .header("Origin", "https://fast.com")
            .header("Referer", "https://fast.com/")
            .header("Cache-Control", "no-cache")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null else response.body?.string()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Runs one download worker per URL plus a progress reporter. They share a byte counter and a
     * stop flag. Whichever of them first sees 8 seconds or 10,000,000 bytes sets the flag, and the
     * others stop.
     */
    private suspend fun measureParallelFastStreams(
        downloadUrls: List<String>,
        providerName: String,
        measuredPingMs: Int?,
        onProgress: (progress: Float, currentMbps: Double?, ping: Int?) -> Unit,
    ): Result<SpeedTestMeasurement> = kotlinx.coroutines.coroutineScope {
        val totalBytes = AtomicLong(0L)
        val stopSignal = AtomicBoolean(false)
        val startNs = System.nanoTime()

        // The reporter samples the shared counter every 160 ms instead of per read, so reports
        // come at a steady rate however many workers run.
        val progressJob = launch {
            while (isActive && !stopSignal.get()) {
                delay(REPORT_INTERVAL_MS)
                val downloaded = totalBytes.get()
                val elapsedNs = (System.nanoTime() - startNs).coerceAtLeast(1L)
                val elapsedMs = elapsedNs / 1_000_000L
                val progress = (0.14f + maxOf(
                    downloaded / TARGET_DOWNLOAD_BYTES.toFloat(),
                    elapsedMs / MAX_TEST_DURATION_MS.toFloat(),
                ) * 0.84f).coerceIn(0.15f, 0.96f)
                // Speed stays null until some bytes have arrived, so no zero rate is shown during
                // connection setup.
                val currentMbps =
                    if (downloaded > 0L) calculateMbps(downloaded, elapsedNs) else null
                onProgress(progress, currentMbps, measuredPingMs)

                if (elapsedMs >= MAX_TEST_DURATION_MS ||
                    downloaded >= TARGET_DOWNLOAD_BYTES
                ) {
                    stopSignal.set(true)
                    break
                }
            }
        }

        // Workers catch their own exceptions, so awaitAll returns once every stream has ended,
        // even if some targets failed.
        downloadUrls.map { url ->
            async(Dispatchers.IO) {
                streamTargetIntoCounter(
                    targetUrl = url,
                    totalBytes = totalBytes,
                    stopSignal = stopSignal,
                    startNs = startNs,
                )
            }
        }.awaitAll()

        // Set after all workers finish, so the reporter loop ends; cancel also interrupts a
        // pending delay.
        stopSignal.set(true)
        progressJob.cancel()

        // The total and duration include every worker. Example: 12,000,000 bytes in 6 s gives 16
        // Mbps.
        val bytesDownloaded = totalBytes.get()
        val durationNs = (System.nanoTime() - startNs).coerceAtLeast(1_000_000L)
        if (bytesDownloaded < MIN_VALID_BYTES) {
            return@coroutineScope Result.failure(
                IllegalStateException("Insufficient Fast.com bytes downloaded"),
            )
        }

        val finalMbps = calculateMbps(bytesDownloaded, durationNs)
        onProgress(1f, finalMbps, measuredPingMs)

        Result.success(
            SpeedTestMeasurement(
                mbps = finalMbps,
                pingMs = measuredPingMs,
                recommendedTier = classifyTier(finalMbps),
                providerLabel = providerName,
            ),
        )
    }

    /**
     * Adds the bytes from one URL into the shared counter. It checks the stop flag only between
     * reads, so a blocked read delays its stop until data or the read timeout arrives.
     */
    private fun streamTargetIntoCounter(
        targetUrl: String,
        totalBytes: AtomicLong,
        stopSignal: AtomicBoolean,
        startNs: Long,
    ) {
        try {
            val request = Request.Builder()
                .url(targetUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("User-Agent", BROWSER_USER_AGENT)
                .header("Origin", "https://fast.com")
                .header("Referer", "https://fast.com/")
                .header("Cache-Control", "no-cache")
                .get()
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                val stream = response.body?.byteStream() ?: return
                val buffer = ByteArray(32 * 1024)

                while (!stopSignal.get()) {
                    val read = stream.read(buffer)
                    if (read <= 0) break
                    // addAndGet returns the combined total of all workers, so any worker can
                    // detect that the shared byte target was reached.
                    val total = totalBytes.addAndGet(read.toLong())
                    val elapsedMs = (System.nanoTime() - startNs) / 1_000_000L
                    if (elapsedMs >= MAX_TEST_DURATION_MS || total >= TARGET_DOWNLOAD_BYTES) {
                        stopSignal.set(true)
                        break
                    }
                }
            }
        } catch (_: Exception) {
            // Errors from a single target are ignored; the other workers keep counting.
        }
    }

    companion object {
        /**
         * The time and byte limits apply to every download path, and the byte limit is also the
         * size requested from the first mirror.
         */
        private const val MAX_TEST_DURATION_MS = 8000L
        private const val TARGET_DOWNLOAD_BYTES = 10_000_000L
        private const val REPORT_INTERVAL_MS = 160L
        /**
         * 64 KiB, the fewest bytes accepted as a valid measurement.
         */
        private const val MIN_VALID_BYTES = 64L * 1024L
        private const val PARALLEL_FAST_CONNECTIONS = 3

        const val PRIMARY_CLOUDFLARE_PING_URL =
            "https://speed.cloudflare.com/__down?bytes=0"

        const val PRIMARY_CLOUDFLARE_DOWNLOAD_URL =
            "https://speed.cloudflare.com/__down?bytes=$TARGET_DOWNLOAD_BYTES"

        /** Reachability / latency mirrors (small or empty responses OK). */
        private val PING_PROBE_URLS = listOf(
            PRIMARY_CLOUDFLARE_PING_URL,
            "https://www.google.com/generate_204",
            "https://fast.com/",
        )

        /** Download mirrors, tried in order. */
        private val PRIMARY_HTTP_PROBES = listOf(
            HttpSpeedProbe(
                url = PRIMARY_CLOUDFLARE_DOWNLOAD_URL,
                label = "Cloudflare CDN (10 MB)",
            ),
            HttpSpeedProbe(
                url = "https://proof.ovh.net/files/10Mb.dat",
                label = "OVH Speed Server (10 MB)",
            ),
            HttpSpeedProbe(
                url = "https://speed.hetzner.de/10MB.bin",
                label = "Hetzner Speed Server (10 MB)",
            ),
        )

        /** Used when no token can be read from the fast.com app bundle. */
        private const val FALLBACK_FAST_TOKEN = "FAST_API_TOKEN_PLACEHOLDER"

        private const val BROWSER_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/126.0.0.0 Mobile Safari/537.36"

        /**
         * Example: 5.9 Mbps classifies as TOWER_SD, and exactly 6.0 as FIBER_OPTIC.
         */
        const val FIBER_THRESHOLD_MBPS = 6.0

        /** Below [FIBER_THRESHOLD_MBPS] → TOWER_SD, otherwise FIBER_OPTIC. */
        fun classifyTier(speedMbps: Double): SpeedTestTier =
            if (speedMbps < FIBER_THRESHOLD_MBPS) SpeedTestTier.TOWER_SD else SpeedTestTier.FIBER_OPTIC

        private const val FAST_HOME_URL = "https://fast.com/"

        /**
         * Captures the src of the first script tag whose path contains "app-" and ends in ".js".
         */
        private val FAST_JS_REGEX =
            Regex("""<script[^>]+src="([^"]*app-[^"]+\.js)"""")

        /**
         * Accepts token values of 12 or more letters, digits, underscores or hyphens, in single or
         * double quotes.
         */
        private val FAST_TOKEN_REGEX =
            Regex("""token\s*:\s*["']([A-Za-z0-9_-]{12,})["']""")

        fun extractFastJsPath(html: String): String? =
            FAST_JS_REGEX.find(html)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }

        fun extractFastToken(jsSource: String): String? =
            FAST_TOKEN_REGEX.find(jsSource)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }

        fun parseFastTargetsJson(rawJson: String): FastSpeedTestTargets {
            val cleaned = rawJson.trim()
            val urls = mutableListOf<String>()
            var location = ""

            return try {
                if (cleaned.startsWith("{")) {
                    val root = JSONObject(cleaned)
                    val targets = root.optJSONArray("targets")
                        ?: return FastSpeedTestTargets(urls = urls, serverLocation = location)
                    for (index in 0 until targets.length()) {
                        val item = targets.optJSONObject(index) ?: continue
                        item.optString("url", "").trim().takeIf { it.startsWith("http://") || it.startsWith("https://") }
                            ?.let(urls::add)
                        // The location comes from the first item with a non-blank city or country.
                        // Example: city "Paris" and country "FR" give "Paris, FR".
                        if (location.isBlank()) {
                            val loc = item.optJSONObject("location")
                            val city = loc?.optString("city", "")?.trim().orEmpty()
                            val country = loc?.optString("country", "")?.trim().orEmpty()
                            location = listOf(city, country).filter { it.isNotBlank() }.joinToString(", ")
                        }
                    }
                } else if (cleaned.startsWith("[")) {
                    // Bare arrays carry no location data here, so the label falls back to plain
                    // "Fast.com".
                    val array = JSONArray(cleaned)
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        item.optString("url", "").trim().takeIf { it.startsWith("http://") || it.startsWith("https://") }
                            ?.let(urls::add)
                    }
                }
                FastSpeedTestTargets(urls = urls, serverLocation = location)
            } catch (_: Exception) {
                FastSpeedTestTargets(urls = emptyList())
            }
        }

        fun buildFastProviderLabel(serverLocation: String): String {
            val location = serverLocation.trim()
            return if (location.isNotEmpty()) {
                "Fast.com ($location)"
            } else {
                "Fast.com"
            }
        }

        /**
         * Converts bytes to decimal megabits per second. Example: 10,000,000 bytes in 4 s is
         * 80,000,000 bits / 4,000,000 = 20 Mbps. Non-positive inputs give 0.
         */
        fun calculateMbps(bytesDownloaded: Long, elapsedNanos: Long): Double {
            if (bytesDownloaded <= 0L || elapsedNanos <= 0L) return 0.0
            val seconds = elapsedNanos / 1_000_000_000.0
            return (bytesDownloaded.toDouble() * 8.0) / (1_000_000.0 * seconds)
        }

        /**
         * Connect timeout is 8 s and read timeout is 10 s, so a stalled stream fails within 10 s
         * of its last data. Redirects are followed automatically.
         */
        private fun defaultClient(): OkHttpClient = OutsideHosts.install(OkHttpClient.Builder())
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
