package com.misano.app.ui

import com.misano.app.data.model.LiveStreamFormat
import com.misano.app.viewmodel.MisaNoViewModel

// Adapted reference: the Job returned by the view model is discarded.
internal class SetLiveStreamFormatReference(private val receiver: MisaNoViewModel) : Function1<LiveStreamFormat, Unit> {
    /**
     * Forwards the format to the held view model; the Job it returns is dropped.
     */
    override fun invoke(format: LiveStreamFormat) {
        receiver.setLiveStreamFormat(format)
    }
}
