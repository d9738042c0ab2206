package com.misano.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A series category as the server lists it; sortOrder keeps the server's order.
 */
@Entity(tableName = "series_categories")
data class SeriesCategoryEntity(
    @PrimaryKey val categoryId: String,
    val categoryName: String,
    val sortOrder: Int,
)
