/*
 * Binds a repository, session and settings so live streams can be fetched with one call.
 */
package com.misano.app.data.repository

import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.remote.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class LiveStreamsFetcher(
    private val repository: MisaNoRepository,
    private val session: AccountSession,
    private val settings: AppSettings
) {
    /**
     * Sends the session plus the settings' live stream format; the client's result is returned
     * unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): ApiResult<List<LiveChannel>> =
        repository.networkClient.fetchLiveStreams(session, settings.liveStreamFormat)
}
