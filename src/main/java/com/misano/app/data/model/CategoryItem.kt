/*
 * Pairs a category id with its name, both kept as strings.
 */
package com.misano.app.data.model

data class CategoryItem(
    val categoryId: String,
    val categoryName: String
)
