/*
 * A no-argument callback that, when run, stores the given season's number as the selected season
 * in shared state.
 */
package com.misano.app.ui.screens

import androidx.compose.runtime.MutableIntState
import com.misano.app.data.model.SeasonGroup

internal class SelectSeasonAction(
    private val season: SeasonGroup,
    private val selectedSeasonNumber: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedSeasonNumber.intValue = season.seasonNumber
    }
}
