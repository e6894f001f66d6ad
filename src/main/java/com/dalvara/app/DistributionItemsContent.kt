/*
 * Renders the lazy-list row at a given index as one clickable card for a cached record. The
 * record's JSON payload is parsed on each composition. It is passed to the card body and also
 * bundled with the record into the click action that reports the selection. The card uses the
 * secondary container colour when its record id equals the selected point id.
 */
package com.dalvara.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvara.app.data.local.CachedRecordEntity
import org.json.JSONObject

internal class DistributionItemsContent(
    private val items: List<Any?>,
    private val selectedPointId: String?,
    private val onSelectPoint: (CachedRecordEntity, JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int,
    ) = with(lazyItemScope) {
        // The cast throws ClassCastException if the list holds anything other than a
        // CachedRecordEntity at this index.
        val row = items[i] as CachedRecordEntity
        // A payload that fails to parse falls back to an empty JSONObject, so the card still
        // renders.
        val payload = runCatching { JSONObject(row.payloadJson) }.getOrElse { JSONObject() }
        Card(
            Modifier.fillMaxWidth().clickable(
                onClick = remember(onSelectPoint, row, payload) {
                    // Keyed on the callback, row and payload, so the click handler is rebuilt
                    // whenever any of them differs from the previous composition.
                    PointSelectAction(
                        onSelectPoint,
                        row,
                        payload
                    )
                }
            ),
            RoundedCornerShape(16.dp),
            CardDefaults.cardColors(if (row.recordId == selectedPointId) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface),
            content = { PointCardContent(payload) },
        )
    }
}
