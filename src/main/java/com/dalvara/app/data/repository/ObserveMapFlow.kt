package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ObserveMapFlow(
    private val upstream: Flow<List<CachedRecordEntity>>,
    private val type: String,
    private val repository: NativeRepository,
) : Flow<List<CachedRecordEntity>> {
    override suspend fun collect(collector: FlowCollector<List<CachedRecordEntity>>) {
        // Each collect call wraps the downstream collector, so every list the upstream emits is
        // filtered before delivery.
        upstream.collect(ObserveMapCollector(collector, type, repository))
    }
}
