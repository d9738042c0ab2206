/*
 * Turns each emitted list of live category entities into category items and passes it to the
 * wrapped downstream collector.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.LiveCategoryEntity
import com.misano.app.data.model.CategoryItem
import kotlinx.coroutines.flow.FlowCollector

class LiveCategoriesCollector(
    private val collector: FlowCollector<List<CategoryItem>>,
) : FlowCollector<List<LiveCategoryEntity>> {
    override suspend fun emit(value: List<LiveCategoryEntity>) {
        // Mapping keeps order and size, so an empty list is still forwarded as an empty list.
        collector.emit(value.map { CategoryItem(it.categoryId, it.categoryName) })
    }
}
