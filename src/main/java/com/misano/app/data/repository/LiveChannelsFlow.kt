/*
 * Presents a flow of live channel entities as a flow of domain live channels, using the repository
 * for the conversion.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.LiveChannelEntity
import com.misano.app.data.model.LiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveChannelsFlow(
    private val source: Flow<List<LiveChannelEntity>>,
    private val repository: MisaNoRepository,
) : Flow<List<LiveChannel>> {
    /**
     * The repository is handed to each new collector because the per-entity conversion needs it as
     * its receiver.
     */
    override suspend fun collect(
        collector: FlowCollector<List<LiveChannel>>,
    ) = source.collect(LiveChannelsCollector(collector, repository))
}
