/*
 * Forwards each incoming download entity list downstream, converted element by element.
 */
package com.misano.app.data.repository

import com.misano.app.data.local.DownloadEntity
import com.misano.app.data.model.DownloadItem
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadMapCollector(
    private val collector: FlowCollector<List<DownloadItem>>,
    private val repository: MisaNoRepository
) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        collector.emit(value.map { with(repository) { it.toDomain() } })
    }
}
