package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

// The league id may be null (no league selected).
internal class SelectMatchLeagueReference(private val receiver: MisaNoViewModel) : Function1<String?, Unit> {
    /**
     * Null is passed through unchanged.
     */
    override fun invoke(leagueId: String?) {
        receiver.selectMatchLeague(leagueId)
    }
}
