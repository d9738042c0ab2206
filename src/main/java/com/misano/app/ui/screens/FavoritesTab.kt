/*
 * Lists the five tabs a favorites screen can switch between.
 */
package com.misano.app.ui.screens

enum class FavoritesTab {
    ALL,
    LIVE,
    MOVIES,
    SERIES,
    CONTINUE_WATCHING
}
