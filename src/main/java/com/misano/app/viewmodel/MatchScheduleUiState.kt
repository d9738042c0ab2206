/*
 * Match-schedule screen state with the chosen day offset, an optional league filter, a loading
 * flag, the fixtures list and error text.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.MatchFixture

data class MatchScheduleUiState(
    val selectedDayOffset: Int = 0,
    val selectedLeagueId: String? = null,
    val isLoading: Boolean = false,
    val matches: List<MatchFixture> = emptyList(),
    val errorMessage: String? = null,
)
