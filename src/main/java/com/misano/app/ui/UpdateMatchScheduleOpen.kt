/*
 * Acts on a pending request to open the match schedule: with an authenticated, unexpired session
 * it navigates there if needed, then reports the request consumed.
 */
package com.misano.app.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.misano.app.data.model.AccountSession

internal fun updateMatchScheduleOpen(
    pendingMatchScheduleOpen: Boolean,
    currentRoute: String?,
    navController: NavHostController,
    onConsumedMatchScheduleOpen: () -> Unit,
    session: State<AccountSession>
) {
    // Returns early without calling onConsumedMatchScheduleOpen, so the caller's request stays
    // pending.
    if (!pendingMatchScheduleOpen || !session.value.isAuthenticated || session.value.isExpired) return
    if (currentRoute != "match_schedule") {
        navController.navigate("match_schedule") {
            // Avoids stacking a second copy if the destination is already on top.
            launchSingleTop = true
        }
    }
    // Reached even when already on the route, so the request is cleared either way.
    onConsumedMatchScheduleOpen()
}
