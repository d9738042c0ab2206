package com.misano.app.data.repository

import com.misano.app.data.local.DownloadEntity
import com.misano.app.data.model.DownloadItem
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadMapCollector<T>(
    private val collector: FlowCollector<List<DownloadItem>>,
    private val repository: MisaNoRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An empty upstream list is still emitted downstream, as an empty list of items.
        collector.emit((value as List<DownloadEntity>).map { with(repository) { it.toDomain() } })
    }
}
