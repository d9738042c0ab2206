package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// The league id may be null (no league selected).
internal class SelectMatchLeagueReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(1, receiver, MisaNoViewModel::class.java, "selectMatchLeague", "selectMatchLeague(Ljava/lang/String;)V", 0), Function1<String?, Unit> {
    /**
     * Null is passed through unchanged; the descriptor shows only String, and nullability lives in
     * the Kotlin type.
     */
    override fun invoke(p0: String?) {
        (receiver as MisaNoViewModel).selectMatchLeague(p0)
    }
}
