/*
 * Binds a repository and session so series categories can be fetched with one call.
 */
package com.misano.app.data.repository

import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.remote.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class SeriesCategoriesFetcher(
    private val repository: MisaNoRepository,
    private val session: AccountSession
) {
    /**
     * The network client's result, including a failure, is returned unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): ApiResult<List<CategoryItem>> =
        repository.networkClient.fetchSeriesCategories(session)
}
