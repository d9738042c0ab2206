/*
 * Maps each emitted list of SeriesItemEntity into SeriesItem values and forwards the whole list
 * downstream.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.SeriesItemEntity
import com.misano.app.data.model.SeriesItem
import kotlinx.coroutines.flow.FlowCollector

class SeriesItemMapCollector(
    private val downstream: FlowCollector<List<SeriesItem>>,
    private val repository: MisaNoRepository
) : FlowCollector<List<SeriesItemEntity>> {
    override suspend fun emit(value: List<SeriesItemEntity>) {
        downstream.emit(value.map { with(repository) { it.toDomain() } })
    }
}
