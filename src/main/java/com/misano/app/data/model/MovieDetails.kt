/*
 * Holds a VodMovie together with descriptive text fields, each defaulting to an empty string
 * rather than null.
 */
package com.misano.app.data.model

data class MovieDetails(
    val movie: VodMovie,
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val duration: String = "",
    val backdropUrl: String = "",
)
