package com.misano.app.ui

import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.SeriesItem
import com.misano.app.viewmodel.MisaNoViewModel

internal class DownloadEpisodeReference(private val receiver: MisaNoViewModel) : Function2<SeriesItem, EpisodeItem, Unit> {
    /**
     * Series first, then episode, matching downloadEpisode's order; the distinct types make a swapped
     * call fail to compile.
     */
    override fun invoke(series: SeriesItem, episode: EpisodeItem) {
        receiver.downloadEpisode(series, episode)
    }
}
