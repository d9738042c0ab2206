/*
 * Maps each emitted list of VodMovieEntity into VodMovie values and forwards the whole list
 * downstream.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.VodMovieEntity
import com.misano.app.data.model.VodMovie
import kotlinx.coroutines.flow.FlowCollector

class VodMovieMapCollector(
    private val downstream: FlowCollector<List<VodMovie>>,
    private val repository: MisaNoRepository
) : FlowCollector<List<VodMovieEntity>> {
    override suspend fun emit(value: List<VodMovieEntity>) {
        downstream.emit(value.map { with(repository) { it.toDomain() } })
    }
}
