/*
 * Binds a record and a point into a no-argument callback that passes both to onSelectPoint when
 * invoked.
 */
package com.dalvara.app

import com.dalvara.app.data.local.CachedRecordEntity
import org.json.JSONObject

internal class PointSelectAction(
    private val onSelectPoint: (CachedRecordEntity, JSONObject) -> Unit,
    private val record: CachedRecordEntity,
    private val point: JSONObject
) : () -> Unit {
    override fun invoke() {
        onSelectPoint(record, point)
    }
}
