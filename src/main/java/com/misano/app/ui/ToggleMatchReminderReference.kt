package com.misano.app.ui

import com.misano.app.data.model.MatchFixture
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleMatchReminderReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(1, receiver, MisaNoViewModel::class.java, "toggleMatchReminder", "toggleMatchReminder(Lcom/misano/app/data/model/MatchFixture;)Z", 0), Function1<MatchFixture, Boolean> {
    override fun invoke(p0: MatchFixture): Boolean {
        // Unlike the others, this returns toggleMatchReminder's Boolean result, as the Z in its
        // descriptor states.
        return (receiver as MisaNoViewModel).toggleMatchReminder(p0)
    }
}
