package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.MobileDao

private class RefreshAllPagesAction(
    private val dao: MobileDao,
    private val partition: String,
    private val cacheEntity: String,
) {
    suspend operator fun invoke(entities: List<CachedRecordEntity>) {
        // The whole list goes to the DAO in one call, keyed by partition and cacheEntity.
        dao.replaceCollection(partition, cacheEntity, entities)
    }
}
