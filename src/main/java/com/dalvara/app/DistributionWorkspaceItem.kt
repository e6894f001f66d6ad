/*
 * Draws one cached distribution record as a rounded card in a lazy list. The record at the given
 * index has its JSON payload parsed, and a projected stock figure is derived from its warehouse
 * stock. Both are passed, together with the online flag, to the summary card content.
 */
package com.dalvara.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.domain.sync.VehicleSaleReservation
import com.dalvara.app.domain.sync.projectedVehicleStock
import java.math.BigDecimal
import org.json.JSONObject

internal class DistributionWorkspaceItem(
    private val items: List<CachedRecordEntity>,
    private val selectedPoint: JSONObject,
    private val reservations: List<VehicleSaleReservation>,
    private val online: Boolean
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // A payload that fails to parse becomes an empty object, so the card still composes
        // instead of throwing.
        val payload = runCatching { JSONObject(record.payloadJson) }.getOrElse { JSONObject() }
        // Only a warehouseStock that parses as a number gets a projection: "12.5" is sent on with
        // sync time, point warehouse id, record id and reservations, while "" or "n/a" leaves
        // null.
        val projectedStock: BigDecimal? = payload.safeString("warehouseStock").toBigDecimalOrNull()?.let { serverQuantity -> projectedVehicleStock(
            serverQuantity,
            record.syncedAtEpochMs,
            selectedPoint.optString("warehouseId"),
            record.recordId,
            reservations
        ) }
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // `this` is the Card's column scope, so the content lays out inside the card.
            DistributionSummaryCardContent(payload, projectedStock, online).invoke(this)
        }
    }
}
