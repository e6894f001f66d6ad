package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ObserveMapCollector<T>(
    private val collector: FlowCollector<T>,
    private val type: String,
    private val repository: NativeRepository,
) : FlowCollector<List<CachedRecordEntity>> {
    /**
     * The unchecked cast assumes T is List<CachedRecordEntity>, since the same list type is
     * emitted for every type.
     */
    override suspend fun emit(value: List<CachedRecordEntity>) {
        @Suppress("UNCHECKED_CAST")
        val filtered =
            if (type != "sales-points") {
                value
            } else {
                // Drop unparsable records and vehicle points the current user is not authorized for
                value.filter { entity ->
                    val payload = runCatching { JSONObject(entity.payloadJson) }.getOrNull() ?: return@filter false
                    // A record is kept unless pointType is "vehicle"; a vehicle point missing
                    // authorizedForCurrentUser counts as unauthorized.
                    payload.optString("pointType") != "vehicle" || payload.optBoolean("authorizedForCurrentUser", false)
                }
            } as T
        collector.emit(filtered)
    }
}
