package com.misano.app.ui

import com.misano.app.data.model.MatchFixture
import com.misano.app.viewmodel.MisaNoViewModel

internal class ToggleMatchReminderReference(private val receiver: MisaNoViewModel) : Function1<MatchFixture, Boolean> {
    override fun invoke(match: MatchFixture): Boolean {
        // Unlike the others, this returns toggleMatchReminder's Boolean result.
        return receiver.toggleMatchReminder(match)
    }
}
