/*
 * Talks to IPTV servers over OkHttp, both a player_api.php JSON API and plain M3U playlists. User
 * input is first normalized to a base URL. probeServer and authenticateXtream then try an HTTPS
 * form of it before an HTTP form and turn the answers into a probe result or an ApiResult. After
 * login, the AccountSession carries the server URL and credentials that every catalogue and EPG
 * fetch hands to fetchXtreamAction, which builds the query URL, runs executeGet and passes the
 * body to a parser. The suspend functions move the blocking calls onto Dispatchers.IO.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.LiveStreamFormat
import com.misano.app.data.model.MovieDetails
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.ServerProbeResult
import com.misano.app.data.model.VodMovie
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * VAR TV — IPTV Engine
 *
 * Xtream Codes API (player_api.php) + Standard M3U.
 * Tries HTTPS first, then HTTP fallback.
 */
class IptvNetworkClient(
    private val httpClient: OkHttpClient = defaultOkHttpClient(),
) {

    fun normalizeServerUrl(rawInput: String): String {
        // A trailing "/" is dropped, as "/player_api.php" and the stream paths are appended to it.
        val trimmed = rawInput.trim().trimEnd('/')
        // Input made only of whitespace and slashes, such as " // ", also ends up here and gets
        // the fixed default URL.
        if (trimmed.isEmpty()) return "https://iptv-portal.example"

        return when {
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            else -> "https://$trimmed"
        }
    }

    /** Lightweight reachability probe — HTTPS first, HTTP fallback. */
    suspend fun probeServer(rawServerUrl: String): ServerProbeResult = withContext(Dispatchers.IO) {
        val baseUrl = normalizeServerUrl(rawServerUrl)
        val httpsUrl = when {
            baseUrl.startsWith("http://", ignoreCase = true) ->
                "https://${baseUrl.removePrefix("http://")}"
            else -> baseUrl
        }
        val probeUrl = "$httpsUrl/player_api.php"
        // executeProbeRequest yields null when the URL does not parse or the call throws, and that
        // null is what sends control to the plain HTTP retry below.
        var httpsResult = executeProbeRequest(probeUrl)

        if (httpsResult == null || httpsResult.first == -1) {
            // Removes the https prefix to reach the same host and port over plain HTTP.
            val httpUrl = "http://${httpsUrl.removePrefix("https://")}"
            httpsResult = executeProbeRequest("$httpUrl/player_api.php")
            // Any HTTP answer, even a 404 or 500, counts as reachable; only the reported kind and
            // detail text differ.
            if (httpsResult != null && httpsResult.first != -1) {
                val (code, body, serverHeader) = httpsResult
                val kind = classifyResponse(code, body, serverHeader)
                return@withContext ServerProbeResult(
                    reachable = true,
                    supportsHttps = false,
                    detectedType = kind,
                    httpStatus = code,
                    effectiveUrl = httpUrl,
                    detailMessage = buildProbeDetail(httpUrl, code, kind, serverHeader),
                )
            }
            // Both attempts failed, so effectiveUrl falls back to the normalized input and the
            // status is reported as 0.
            return@withContext ServerProbeResult(
                reachable = false,
                supportsHttps = false,
                detectedType = "UNREACHABLE",
                httpStatus = 0,
                effectiveUrl = baseUrl,
                detailMessage = "Could not connect to $baseUrl. Check internet or server port.",
            )
        }

        val (code, body, serverHeader) = httpsResult
        val kind = classifyResponse(code, body, serverHeader)
        ServerProbeResult(
            reachable = true,
            supportsHttps = true,
            detectedType = kind,
            httpStatus = code,
            effectiveUrl = httpsUrl,
            detailMessage = buildProbeDetail(httpsUrl, code, kind, serverHeader),
        )
    }

    /**
     * Returns the status code, the first 512 characters of the body and the Server header. The
     * whole body is read before it is cut down. Only the prefix is needed for the checks in
     * classifyResponse.
     */
    private fun executeProbeRequest(url: String): Triple<Int, String, String>? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        val request = Request.Builder()
            .url(httpUrl)
            .header("User-Agent", USER_AGENT)
            .get()
            .build()
        return try {
            // use closes the response after the body has been read, including when reading throws.
            httpClient.newCall(request).execute().use { response ->
                Triple(
                    response.code,
                    response.body?.string()?.take(512).orEmpty(),
                    response.header("Server").orEmpty(),
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Checks run in a fixed order: a JSON body with user_info or server_info, then an M3U header,
     * then 404, then 5xx, and otherwise the bare code. Because the body checks come first, a 404
     * whose body starts with "#EXTM3U" is still labelled an M3U playlist, and a 503 with an HTML
     * body gives "Server Offline (503)".
     */
    private fun classifyResponse(code: Int, body: String, serverHeader: String): String {
        val trimmed = body.trim()
        // The match only sees the first 512 characters kept by executeProbeRequest, so the keys
        // must appear near the start of the JSON.
        if (trimmed.startsWith("{") && (trimmed.contains("user_info") || trimmed.contains("server_info"))) {
            return "Xtream Codes / XUI API"
        }
        if (trimmed.startsWith("#EXTM3U", ignoreCase = true)) return "M3U Playlist"
        if (code == 404) return "API Endpoint Missing (404 / ${serverHeader.ifBlank { "HTTP" }})"
        if (code in 500..599) return "Server Offline ($code)"
        return "HTTP $code"
    }

    private fun buildProbeDetail(
        url: String,
        code: Int,
        detected: String,
        serverHeader: String,
    ): String = when {
        // Matches the label from classifyResponse by its prefix, so renaming that label changes
        // which branch is taken here.
        detected.startsWith("Xtream") -> "Connected ($url) • Xtream Codes API ready"
        code == 404 -> "$url returned 404 on /player_api.php (${serverHeader.ifBlank { "nginx" }}). " +
            "Verify server port or API portal URL."
        else -> "$url responded with HTTP $code ($detected)"
    }

    /**
     * Logs in against each protocol candidate in turn and stops at the first HTTP success, which
     * is then parsed and checked for account status. Errors for 401, 403 or 404 end the attempt at
     * once. Other failures, such as timeouts, SSL errors or 5xx, move on to the next candidate,
     * and the last such error is returned.
     */
    suspend fun authenticateXtream(
        rawServerUrl: String,
        username: String,
        password: String,
    ): ApiResult<AccountSession> = withContext(Dispatchers.IO) {
        // Credentials are trimmed here and in every use below, so " user " logs in as "user", and
        // whitespace-only values are rejected without any network call.
        if (username.trim().isEmpty() || password.trim().isEmpty()) {
            return@withContext ApiResult.Error(ApiErrorCode.INVALID_CREDENTIALS)
        }

        val baseUrl = normalizeServerUrl(rawServerUrl)
        val candidates = buildProtocolCandidates(baseUrl)
        var lastError: ApiResult.Error? = null

        for (candidateUrl in candidates) {
            // A candidate URL that does not parse ends the whole login with INVALID_URL rather
            // than trying the other scheme.
            val apiUrl = buildPlayerApiUrl(
                baseUrl = candidateUrl,
                username = username.trim(),
                password = password.trim(),
                action = null,
            ) ?: return@withContext ApiResult.Error(ApiErrorCode.INVALID_URL)

            when (val response = executeGet(apiUrl)) {
                is ApiResult.Success -> {
                    // The candidate that answered becomes the session's server URL, so later
                    // catalogue fetches keep using the scheme that worked.
                    val parsed = XtreamParser.parseAuth(
                        rawJson = response.data,
                        serverUrl = candidateUrl,
                        username = username.trim(),
                        password = password.trim(),
                    )

                    // Status text is matched loosely and without regard to case: a status
                    // containing "expired" maps to SUBSCRIPTION_EXPIRED before the banned or
                    // disabled checks are made.
                    if (!parsed.isAuthenticated) {
                        return@withContext when {
                            parsed.status.lowercase().contains("expired") ->
                                ApiResult.Error(ApiErrorCode.SUBSCRIPTION_EXPIRED, parsed.message)
                            parsed.status.lowercase().contains("banned") ||
                                parsed.status.lowercase().contains("disabled") ->
                                ApiResult.Error(ApiErrorCode.ACCOUNT_DISABLED, parsed.message)
                            // The parser's "INVALID_RESPONSE" status is reported like a missing
                            // API endpoint.
                            parsed.status == "INVALID_RESPONSE" -> {
                                val code = ApiErrorCode.ENDPOINT_NOT_FOUND
                                ApiResult.Error(code, parsed.message)
                            }
                            else -> ApiResult.Error(ApiErrorCode.INVALID_CREDENTIALS, parsed.message)
                        }
                    }

                    // A parse that claims success but carries no session is reported as
                    // SERVER_ERROR.
                    val session = parsed.session
                        ?: return@withContext ApiResult.Error(ApiErrorCode.SERVER_ERROR)

                    // The parsed session is checked again, and expiry takes precedence over a
                    // Banned or Disabled status.
                    return@withContext when {
                        session.isExpired ->
                            ApiResult.Error(ApiErrorCode.SUBSCRIPTION_EXPIRED)
                        session.status.equals("Banned", true) ||
                            session.status.equals("Disabled", true) ->
                            ApiResult.Error(ApiErrorCode.ACCOUNT_DISABLED)
                        else -> ApiResult.Success(session)
                    }
                }
                is ApiResult.Error -> {
                    lastError = response
                    // Credential and missing-endpoint errors are final, so a 401 on HTTPS is
                    // returned without retrying over HTTP.
                    if (response.code == ApiErrorCode.ENDPOINT_NOT_FOUND ||
                        response.code == ApiErrorCode.INVALID_CREDENTIALS
                    ) {
                        return@withContext response
                    }
                }
            }
        }

        // buildProtocolCandidates always returns two URLs, so a finished loop has set lastError;
        // NO_INTERNET is only the fallback for an empty list.
        lastError ?: ApiResult.Error(ApiErrorCode.NO_INTERNET)
    }

    suspend fun fetchM3uPlaylist(m3uUrl: String): ApiResult<ParsedM3uPlaylist> =
        withContext(Dispatchers.IO) {
            val cleanUrl = m3uUrl.trim()
            // Only checks that the trimmed text parses as an http or https URL; the same trimmed
            // string is then fetched.
            if (cleanUrl.toHttpUrlOrNull() == null) {
                return@withContext ApiResult.Error(ApiErrorCode.INVALID_URL)
            }

            when (val response = executeGet(cleanUrl)) {
                is ApiResult.Success -> {
                    // Accepts a body that contains either marker anywhere, ignoring case. A parse
                    // that then yields neither live channels nor movies, such as a header-only
                    // file, is also INVALID_PLAYLIST.
                    if (!response.data.contains("#EXTINF", true) &&
                        !response.data.contains("#EXTM3U", true)
                    ) {
                        return@withContext ApiResult.Error(ApiErrorCode.INVALID_PLAYLIST)
                    }
                    val parsed = M3uParser.parse(response.data)
                    if (parsed.liveChannels.isEmpty() && parsed.vodMovies.isEmpty()) {
                        return@withContext ApiResult.Error(ApiErrorCode.INVALID_PLAYLIST)
                    }
                    ApiResult.Success(parsed)
                }
                is ApiResult.Error -> response
            }
        }

    /**
     * Each catalogue fetch below pairs one API action name with a parser and relies on
     * fetchXtreamAction for the URL, the request and error mapping.
     */
    suspend fun fetchLiveCategories(session: AccountSession): ApiResult<List<CategoryItem>> =
        fetchXtreamAction(session, "get_live_categories") { XtreamParser.parseCategories(it) }

    suspend fun fetchLiveStreams(
        session: AccountSession,
        format: LiveStreamFormat,
    ): ApiResult<List<LiveChannel>> = fetchXtreamAction(session, "get_live_streams") {
        // The parser gets the session's server URL, credentials and the chosen format along with
        // the raw JSON.
        XtreamParser.parseLiveStreams(
            it, session.serverUrl, session.username, session.password, format,
        )
    }

    suspend fun fetchVodCategories(session: AccountSession): ApiResult<List<CategoryItem>> =
        fetchXtreamAction(session, "get_vod_categories") { XtreamParser.parseCategories(it) }

    suspend fun fetchVodStreams(session: AccountSession): ApiResult<List<VodMovie>> =
        fetchXtreamAction(session, "get_vod_streams") {
            XtreamParser.parseVodStreams(it, session.serverUrl, session.username, session.password)
        }

    suspend fun fetchMovieDetails(session: AccountSession, movie: VodMovie): ApiResult<MovieDetails> =
        fetchXtreamAction(session, "get_vod_info", mapOf("vod_id" to movie.streamId)) {
            XtreamParser.parseMovieDetails(it, movie, session.serverUrl, session.username, session.password)
        }

    suspend fun fetchSeriesCategories(session: AccountSession): ApiResult<List<CategoryItem>> =
        fetchXtreamAction(session, "get_series_categories") { XtreamParser.parseCategories(it) }

    suspend fun fetchSeriesList(session: AccountSession): ApiResult<List<SeriesItem>> =
        fetchXtreamAction(session, "get_series") { XtreamParser.parseSeriesList(it) }

    suspend fun fetchSeriesDetails(session: AccountSession, series: SeriesItem): ApiResult<SeriesDetails> =
        fetchXtreamAction(session, "get_series_info", mapOf("series_id" to series.seriesId)) {
            XtreamParser.parseSeriesDetails(it, series, session.serverUrl, session.username, session.password)
        }

    /**
     * The limit defaults to 4 and is sent as a string query parameter next to stream_id.
     */
    suspend fun fetchShortEpg(
        session: AccountSession,
        streamId: String,
        limit: Int = 4,
    ): ApiResult<ChannelEpgInfo> = fetchXtreamAction(
        session,
        "get_short_epg",
        mapOf("stream_id" to streamId, "limit" to limit.toString()),
    ) { XtreamParser.parseShortEpg(it, streamId) }

    /**
     * Shared path for authenticated API calls. HTTP and network errors from executeGet pass
     * through unchanged. Any exception thrown by the parser becomes SERVER_ERROR carrying its
     * message, so malformed JSON reaches callers as an ApiResult rather than as a throw.
     */
    private suspend fun <T> fetchXtreamAction(
        session: AccountSession,
        action: String,
        extraParams: Map<String, String> = emptyMap(),
        parser: (String) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        val apiUrl = buildPlayerApiUrl(
            baseUrl = session.serverUrl,
            username = session.username,
            password = session.password,
            action = action,
            extraParams = extraParams,
        ) ?: return@withContext ApiResult.Error(ApiErrorCode.INVALID_URL)

        when (val response = executeGet(apiUrl)) {
            is ApiResult.Success -> try {
                ApiResult.Success(parser(response.data))
            } catch (e: Exception) {
                ApiResult.Error(ApiErrorCode.SERVER_ERROR, e.message.orEmpty())
            }
            is ApiResult.Error -> response
        }
    }

    internal fun buildProtocolCandidates(normalizedUrl: String): List<String> = when {
        normalizedUrl.startsWith("https://", ignoreCase = true) -> listOf(
            normalizedUrl,
            "http://${normalizedUrl.removePrefix("https://")}",
        )
        else -> listOf(
            "https://${normalizedUrl.removePrefix("http://")}",
            normalizedUrl,
        )
    }

    /**
     * Appends "/player_api.php" to the base, then adds username, password, the action if it is not
     * blank, and the extras in map order. OkHttp encodes each value, so a password containing "&"
     * stays a single parameter. Returns null when the result is not a valid http or https URL.
     */
    private fun buildPlayerApiUrl(
        baseUrl: String,
        username: String,
        password: String,
        action: String?,
        extraParams: Map<String, String> = emptyMap(),
    ): String? {
        val base = baseUrl + "/player_api.php"
        val httpUrl = base.toHttpUrlOrNull() ?: return null
        val builder = httpUrl.newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        // Login passes a null action, so its URL carries only the credentials.
        if (!action.isNullOrBlank()) builder.addQueryParameter("action", action)
        extraParams.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }

    /**
     * Reads the whole body into memory and maps the response: 2xx gives Success with the body, 401
     * or 403 gives INVALID_CREDENTIALS, 404 gives ENDPOINT_NOT_FOUND with the Server header, and
     * any other code gives SERVER_ERROR.
     */
    internal fun executeGet(url: String): ApiResult<String> {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json, text/plain, */*")
            .get()
            .build()

        // SSLException and SocketTimeoutException are subclasses of IOException, so their catches
        // must stay before the IOException catch. Otherwise they would be reported as NO_INTERNET.
        return try {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> ApiResult.Success(body)
                    response.code == 401 || response.code == 403 ->
                        ApiResult.Error(ApiErrorCode.INVALID_CREDENTIALS, "HTTP ${response.code}")
                    response.code == 404 -> {
                        val code = ApiErrorCode.ENDPOINT_NOT_FOUND
                        val server = response.header("Server").orEmpty()
                        ApiResult.Error(code, "HTTP 404 (${server.ifBlank { "Not Found" }})")
                    }
                    else -> ApiResult.Error(
                        ApiErrorCode.SERVER_ERROR,
                        "HTTP ${response.code}",
                    )
                }
            }
        } catch (e: SSLException) {
            ApiResult.Error(ApiErrorCode.SERVER_ERROR, "SSL: ${e.message}")
        } catch (e: SocketTimeoutException) {
            ApiResult.Error(ApiErrorCode.TIMEOUT, e.message.orEmpty())
        } catch (e: IOException) {
            ApiResult.Error(ApiErrorCode.NO_INTERNET, e.message.orEmpty())
        } catch (e: Exception) {
            ApiResult.Error(ApiErrorCode.SERVER_ERROR, e.message.orEmpty())
        }
    }

    companion object {
        const val USER_AGENT = "MISANO/1.0 (Android; IPTV Player)"

        /**
         * Uses a 12-second connect, 25-second read and 15-second write timeout, retries failed
         * connections and follows redirects, including those between http and https.
         */
        fun defaultOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }
}
