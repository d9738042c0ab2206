/*
 * Fetches the list of broadcasters for one match over HTTP and returns it as strings, or an empty
 * list on any failure.
 */
package com.misano.app.data.remote

import okhttp3.Request

/**
 * بنسحب game/?gameId=<رقم> ونقرأ منه قائمة القنوات الناقلة للمباراة.
 */
internal suspend fun MatchScheduleClient.fetch365SingleGameBroadcasters(matchId: String): List<String> {
    // Uses only a purely numeric suffix after the last underscore, so "x_4102" gives 4102. Any
    // other suffix returns an empty list without sending a request.
    val gameId = matchId.substringAfterLast('_')
        .takeIf { it.isNotBlank() && it.all(Char::isDigit) } ?: return emptyList()

    val url = "https://webws.365scores.com/web/game/?appTypeId=5&langId=27" +
            "&timezoneName=Asia/Baghdad&userCountryId=64&gameId=$gameId"

    val request = Request.Builder().url(url)
        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36")
        .header("Accept", "application/json")
        .header("Origin", "https://www.365scores.com")
        .header("Referer", "https://www.365scores.com/")
        .get().build()

    // A non-success response or any thrown exception yields an empty list. use closes the response
    // in both cases.
    return try {
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            parse365SingleGameBroadcasters(response.body?.string().orEmpty())
        }
    } catch (_: Exception) {
        emptyList()
    }
}
