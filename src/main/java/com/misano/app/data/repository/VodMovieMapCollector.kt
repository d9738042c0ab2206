package com.misano.app.data.repository

import com.misano.app.data.local.VodMovieEntity
import com.misano.app.data.model.VodMovie
import kotlinx.coroutines.flow.FlowCollector

class VodMovieMapCollector<T>(
    private val downstream: FlowCollector<List<VodMovie>>,
    private val repository: MisaNoRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must be List<VodMovieEntity>; erasure lets the cast check only List, so a wrong
        // element type fails inside map.
        downstream.emit((value as List<VodMovieEntity>).map { with(repository) { it.toDomain() } })
    }
}
