package com.misano.app.data.repository

import com.misano.app.data.local.WatchProgressEntity
import com.misano.app.data.model.WatchProgress
import kotlinx.coroutines.flow.FlowCollector

internal class WatchProgressMapCollector<T>(
    private val collector: FlowCollector<List<WatchProgress>>,
    private val repository: MisaNoRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List part of the cast is checked; a wrong element type fails inside map
        // instead.
        collector.emit((value as List<WatchProgressEntity>).map { with(repository) { it.toDomain() } })
    }
}
