/*
 * Presents a flow of live category entities as a flow of category items by converting each list
 * during collection.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.LiveCategoryEntity
import com.misano.app.data.model.CategoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveCategoriesFlow(
    private val source: Flow<List<LiveCategoryEntity>>,
) : Flow<List<CategoryItem>> {
    /**
     * Each call collects the source once, with the downstream collector wrapped so every source
     * emission arrives converted.
     */
    override suspend fun collect(
        collector: FlowCollector<List<CategoryItem>>,
    ) = source.collect(LiveCategoriesCollector(collector))
}
