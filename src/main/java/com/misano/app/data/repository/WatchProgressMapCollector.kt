/*
 * Forwards each incoming watch progress entity list downstream, converted element by element.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.WatchProgressEntity
import com.misano.app.data.model.WatchProgress
import kotlinx.coroutines.flow.FlowCollector

internal class WatchProgressMapCollector(
    private val collector: FlowCollector<List<WatchProgress>>,
    private val repository: MisaNoRepository
) : FlowCollector<List<WatchProgressEntity>> {
    override suspend fun emit(value: List<WatchProgressEntity>) {
        collector.emit(value.map { with(repository) { it.toDomain() } })
    }
}
