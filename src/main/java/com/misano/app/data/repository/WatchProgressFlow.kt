/*
 * Wraps a flow of stored watch progress entity lists, re-emitting every list converted into watch
 * progress models.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.WatchProgressEntity
import com.misano.app.data.model.WatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WatchProgressFlow(
    private val upstream: Flow<List<WatchProgressEntity>>,
    private val repository: MisaNoRepository
) : Flow<List<WatchProgress>> {
    /**
     * Each collect subscribes to upstream anew through a fresh mapping collector.
     */
    override suspend fun collect(collector: FlowCollector<List<WatchProgress>>) {
        upstream.collect(WatchProgressMapCollector(collector, repository))
    }
}
