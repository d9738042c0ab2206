package com.misano.app.data.local

/**
 * Equality includes sortOrder, so the same category at another position compares unequal.
 */
data class LiveCategoryEntity(
    val categoryId: String,
    val categoryName: String,
    val sortOrder: Int,
)
