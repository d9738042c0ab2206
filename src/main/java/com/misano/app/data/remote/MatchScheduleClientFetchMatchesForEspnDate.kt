/*
 * Queries, at the same time, every league that has an espnSlug for one ESPN date.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.MatchFixture
import com.misano.app.data.model.MatchLeague
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** يجلب الدوريات اللي عندها espnSlug بالتوازي لتاريخ ESPN محدد. */
internal suspend fun MatchScheduleClient.fetchMatchesForEspnDate(
    espnDateParam: String
): List<ApiResult<List<MatchFixture>>> {
    val fetchable = MatchLeague.entries.filter { it.espnSlug != null }
    return coroutineScope {
        // awaitAll keeps list order, so each result matches its league in MatchLeague.entries
        // order. coroutineScope returns only after every fetch has finished.
        fetchable.map { league ->
            async { fetchEspnLeague(league, espnDateParam) }
        }.awaitAll()
    }
}
