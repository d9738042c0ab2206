/*
 * Wraps a movie entity flow so that collecting it yields VodMovie lists converted with the
 * supplied repository.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.VodMovieEntity
import com.misano.app.data.model.VodMovie
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VodMovieMapFlow(
    private val flow: Flow<List<VodMovieEntity>>,
    private val repository: MisaNoRepository
) : Flow<List<VodMovie>> {
    override suspend fun collect(collector: FlowCollector<List<VodMovie>>) {
        // Each collect call builds its own VodMovieMapCollector, so separate collections share
        // only the repository.
        flow.collect(VodMovieMapCollector(collector, repository))
    }
}
