/*
 * Room row for one live category, keyed by categoryId, with a name and an integer sortOrder.
 */
package com.misano.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "live_categories")
data class LiveCategoryEntity(
    @PrimaryKey val categoryId: String,
    val categoryName: String,
    val sortOrder: Int,
)
