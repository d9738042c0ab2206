/*
 * Presents a flow of VOD category entities as a flow of category items by converting each list
 * during collection.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.VodCategoryEntity
import com.misano.app.data.model.CategoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VodCategoriesFlow(
    private val source: Flow<List<VodCategoryEntity>>,
) : Flow<List<CategoryItem>> {
    /**
     * Each call collects the source once, wrapping the downstream collector so every emission
     * arrives already converted.
     */
    override suspend fun collect(
        collector: FlowCollector<List<CategoryItem>>,
    ) = source.collect(VodCategoriesCollector(collector))
}
