/*
 * Converts each list of SeriesCategoryEntity arriving from upstream into CategoryItem values built
 * from categoryId and categoryName, then passes that list to the downstream collector.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.SeriesCategoryEntity
import com.misano.app.data.model.CategoryItem
import kotlinx.coroutines.flow.FlowCollector

class SeriesCategoriesCollector(
    private val downstream: FlowCollector<List<CategoryItem>>
) : FlowCollector<List<SeriesCategoryEntity>> {
    override suspend fun emit(value: List<SeriesCategoryEntity>) {
        // An empty list is emitted as an empty list.
        downstream.emit(value.map { CategoryItem(it.categoryId, it.categoryName) })
    }
}
