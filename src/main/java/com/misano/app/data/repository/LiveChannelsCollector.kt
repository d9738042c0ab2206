/*
 * Turns each emitted list of live channel entities into domain live channels and forwards it to
 * the wrapped collector.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.LiveChannelEntity
import com.misano.app.data.model.LiveChannel
import kotlinx.coroutines.flow.FlowCollector

class LiveChannelsCollector(
    private val collector: FlowCollector<List<LiveChannel>>,
    private val repository: MisaNoRepository,
) : FlowCollector<List<LiveChannelEntity>> {
    override suspend fun emit(value: List<LiveChannelEntity>) {
        collector.emit(value.map { with(repository) { it.toDomain() } })
    }
}
