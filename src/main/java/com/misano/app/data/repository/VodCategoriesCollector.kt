/*
 * Turns each emitted list of VOD category entities into category items and passes it to the
 * wrapped downstream collector.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.VodCategoryEntity
import com.misano.app.data.model.CategoryItem
import kotlinx.coroutines.flow.FlowCollector

class VodCategoriesCollector(
    private val collector: FlowCollector<List<CategoryItem>>,
) : FlowCollector<List<VodCategoryEntity>> {
    override suspend fun emit(value: List<VodCategoryEntity>) {
        // Only the id and name are copied, and an empty list is forwarded unchanged.
        collector.emit(value.map { CategoryItem(it.categoryId, it.categoryName) })
    }
}
