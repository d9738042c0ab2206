/*
 * Wraps a flow of download entity lists, re-emitting every list converted into download items.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.DownloadEntity
import com.misano.app.data.model.DownloadItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadFlow(
    private val upstream: Flow<List<DownloadEntity>>,
    private val repository: MisaNoRepository
) : Flow<List<DownloadItem>> {
    /**
     * Each collect subscribes to upstream anew through a fresh mapping collector.
     */
    override suspend fun collect(collector: FlowCollector<List<DownloadItem>>) {
        upstream.collect(DownloadMapCollector(collector, repository))
    }
}
