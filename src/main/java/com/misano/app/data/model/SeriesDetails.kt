/*
 * Pairs a series with extra details, and any missing part defaults to empty.
 */
package com.misano.app.data.model

data class SeriesDetails(
    val series: SeriesItem,
    val cast: String = "",
    val director: String = "",
    val backdropUrl: String = "",
    val seasons: List<SeasonGroup> = emptyList()
)
