package com.misano.app.data.remote

/**
 * Download URLs handed out by the Fast.com API, and the location of the first target
 * ("city, country"), blank when the answer names none.
 */
data class FastSpeedTestTargets(
    val urls: List<String>,
    val serverLocation: String = "",
)
