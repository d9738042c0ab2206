/*
 * Turns the view model's broadcaster fetch into a callback that takes one MatchFixture and returns
 * Unit.
 */
package com.misano.app.ui

import com.misano.app.data.model.MatchFixture
import com.misano.app.viewmodel.MisaNoViewModel

internal class FetchMatchBroadcastersReference(private val receiver: MisaNoViewModel) : Function1<MatchFixture, Unit> {
    override fun invoke(match: MatchFixture) {
        receiver.fetchMatchBroadcasters(match)
    }
}
