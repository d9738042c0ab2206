package com.misano.app.data.repository

import com.misano.app.data.local.SeriesCategoryEntity
import com.misano.app.data.model.CategoryItem
import kotlinx.coroutines.flow.FlowCollector

class CategoryMapCollector<T>(
    private val downstream: FlowCollector<List<CategoryItem>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must be List<SeriesCategoryEntity>; an empty list is emitted as an empty list.
        downstream.emit((value as List<SeriesCategoryEntity>).map { CategoryItem(it.categoryId, it.categoryName) })
    }
}
