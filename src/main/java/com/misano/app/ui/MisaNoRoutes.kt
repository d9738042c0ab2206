/*
 * Gathers navigation route names as compile-time string constants; every value here is distinct,
 * so each one can serve as a unique key for a single destination.
 */
package com.misano.app.ui

object MisaNoRoutes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val LIVE_TV = "live_tv"
    const val MOVIES = "movies"
    const val MOVIE_DETAIL = "movie_detail"
    const val SERIES = "series"
    const val SERIES_DETAIL = "series_detail"
    const val PLAYER = "player"
    const val FAVORITES = "favorites"
    const val CONTINUE_WATCHING = "continue_watching"
    const val SETTINGS = "settings"
    const val MATCH_SCHEDULE = "match_schedule"
    const val DOWNLOADS = "downloads"
}
