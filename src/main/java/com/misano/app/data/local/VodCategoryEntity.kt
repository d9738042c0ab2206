package com.misano.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A movie category as the server lists it; sortOrder keeps the server's order.
 */
@Entity(tableName = "vod_categories")
data class VodCategoryEntity(
    @PrimaryKey val categoryId: String,
    val categoryName: String,
    val sortOrder: Int,
)
