/*
 * Pairs a league id and name with a list of match fixtures.
 */
package com.misano.app.ui.screens

import com.misano.app.data.model.MatchFixture

internal data class LeagueMatchGroup(
    val leagueId: String,
    val leagueName: String,
    val matches: List<MatchFixture>
)
