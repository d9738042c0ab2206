package com.misano.app.data.repository

import com.misano.app.data.local.SeriesItemEntity
import com.misano.app.data.model.SeriesItem
import kotlinx.coroutines.flow.FlowCollector

class SeriesItemMapCollector<T>(
    private val downstream: FlowCollector<List<SeriesItem>>,
    private val repository: MisaNoRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as List<SeriesItemEntity>).map { with(repository) { it.toDomain() } })
    }
}
