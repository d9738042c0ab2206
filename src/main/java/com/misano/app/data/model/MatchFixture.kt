package com.misano.app.data.model

/**
 * A single football fixture.
 */
data class MatchFixture(
    val id: String,
    val leagueId: String,
    val leagueName: String,
    val homeTeam: String,
    val awayTeam: String,
    val homeLogoUrl: String,
    val awayLogoUrl: String,
    val homeScore: String?,
    val awayScore: String?,
    val kickOffIso: String,
    val formattedDate: String,
    val formattedTime: String,
    val statusText: String,
    val isLive: Boolean,
    val isFinished: Boolean,
    val broadcastChannels: List<String> = emptyList()
)
