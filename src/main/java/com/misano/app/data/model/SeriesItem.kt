/*
 * Holds one series entry; id, name, category and cover are required, and the other fields default
 * to empty.
 */
package com.misano.app.data.model

data class SeriesItem(
    val seriesId: String,
    val name: String,
    val categoryId: String,
    val coverUrl: String,
    val plot: String = "",
    val rating: String = "",
    val releaseDate: String = "",
    val genre: String = ""
)
