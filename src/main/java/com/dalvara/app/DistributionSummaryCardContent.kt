/*
 * Draws a summary row inside a column, with the product name on the left. On the right, the
 * projected quantity and its unit sit above a label that says where the figure came from. The
 * caller passes its ColumnScope so that Modifier.weight is available to the name text.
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
import java.math.BigDecimal
import org.json.JSONObject

internal class DistributionSummaryCardContent(
    private val product: JSONObject,
    private val projected: BigDecimal?,
    private val online: Boolean,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) = with(columnScope) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            // Uses nameAr and falls back to name when nameAr is blank. The weight gives the name
            // the width left after the quantity column, and the name is cut off after two lines.
            Text(
                safeString(product, "nameAr").ifBlank { safeString(product, "name") },
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                // The trailing zeros are stripped, and plain notation keeps 1200.00, which strips
                // to 1.2E+3, printed as 1200. A null projection shows a dash before the unit.
                Text(
                    "${projected?.stripTrailingZeros()?.toPlainString() ?: "—"} ${safeString(product, "unit")}",
                    fontWeight = FontWeight.SemiBold
                )
                // When online, the label says the figure is the server's latest balance. Otherwise
                // it says the figure is an estimate after drafts.
                Text(
                    if (online) "آخر رصيد خادم" else "تقديري بعد المسودات",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
