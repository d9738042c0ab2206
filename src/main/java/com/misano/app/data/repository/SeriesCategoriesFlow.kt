/*
 * Wraps an entity flow so that collecting it yields category lists instead of entity lists.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.SeriesCategoryEntity
import com.misano.app.data.model.CategoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesCategoriesFlow(
    private val flow: Flow<List<SeriesCategoryEntity>>
) : Flow<List<CategoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<CategoryItem>>) {
        // Nothing upstream runs until collect is called, and each call starts a fresh collection
        // through a new SeriesCategoriesCollector.
        flow.collect(SeriesCategoriesCollector(collector))
    }
}
