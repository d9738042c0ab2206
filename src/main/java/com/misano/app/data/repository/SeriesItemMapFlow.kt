/*
 * Wraps an entity flow so that collecting it yields mapped SeriesItem lists, using the supplied
 * repository for the conversion.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.SeriesItemEntity
import com.misano.app.data.model.SeriesItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesItemMapFlow(
    private val flow: Flow<List<SeriesItemEntity>>,
    private val repository: MisaNoRepository
) : Flow<List<SeriesItem>> {
    override suspend fun collect(collector: FlowCollector<List<SeriesItem>>) {
        // Each collect call builds its own SeriesItemMapCollector, so separate collections share
        // only the repository.
        flow.collect(SeriesItemMapCollector(collector, repository))
    }
}
