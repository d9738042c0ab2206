package com.misano.app.ui

import com.misano.app.data.model.MatchFixture
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FetchMatchBroadcastersReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(1, receiver, MisaNoViewModel::class.java, "fetchMatchBroadcasters", "fetchMatchBroadcasters(Lcom/misano/app/data/model/MatchFixture;)V", 0), Function1<MatchFixture, Unit> {
    /**
     * Returns Unit, so whatever fetchMatchBroadcasters produces is not handed back to the caller
     * of this reference.
     */
    override fun invoke(p0: MatchFixture) {
        (receiver as MisaNoViewModel).fetchMatchBroadcasters(p0)
    }
}
