package com.misano.app.ui

import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.SeriesItem
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DownloadEpisodeReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(2, receiver, MisaNoViewModel::class.java, "downloadEpisode", "downloadEpisode(Lcom/misano/app/data/model/SeriesItem;Lcom/misano/app/data/model/EpisodeItem;)V", 0), Function2<SeriesItem, EpisodeItem, Unit> {
    /**
     * Series first, then episode, matching the descriptor order; the distinct types make a swapped
     * call fail to compile.
     */
    override fun invoke(p0: SeriesItem, p1: EpisodeItem) {
        (receiver as MisaNoViewModel).downloadEpisode(p0, p1)
    }
}
