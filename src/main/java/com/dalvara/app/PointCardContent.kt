/*
 * Renders one distribution point's JSON as a padded card column: a header row with the name and a
 * type badge, an optional route line, a warehouse line and the server-reported stock. Every field
 * is read through safeString, and blank values get fixed fallback text instead of being hidden,
 * except the route line.
 */
package com.dalvara.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Card body for a single distribution point.
@Composable
internal fun ColumnScope.PointCardContent(
    point: JSONObject
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the name the leftover width so the badge keeps its space, and long
            // names wrap to two lines and then ellipsize.
            Text(
                text = point.safeString("name").ifBlank { "نقطة بيع" },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Only the exact value "vehicle" shows the vehicle label; any other type shows the
            // same label as the name fallback.
            Text(
                text = if (point.safeString("pointType") == "vehicle") "مركبة" else "نقطة بيع",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }

        val reference = point.safeString("vehicleReference")
        // The route line is left out entirely when the reference is blank.
        if (reference.isNotBlank()) Text("المسار: $reference", style = MaterialTheme.typography.bodySmall)

        Text(
            "المستودع: ${point.safeString("warehouseName").ifBlank { "مخزون مخصص" }}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Stock is shown as the raw string without parsing, so a blank value displays as 0.
        Text(
            "الرصيد حسب الخادم: ${point.safeString("stockQuantity").ifBlank { "0" }}",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium
        )
    }
}
