package com.dalvara.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.ui.format.amountLabel
import com.dalvara.app.ui.format.businessDateLabel
import com.dalvara.app.ui.format.invoiceDocumentNumber
import com.dalvara.app.ui.format.invoiceStatusLabel
import com.dalvara.app.ui.navigation.MobileSection
import org.json.JSONObject

/** One cached record of a section list, drawn from its payload. */
@Composable
internal fun NativeRecordCard(record: CachedRecordEntity, section: MobileSection, onClick: () -> Unit) {
    // A sale queued offline is cached as its whole preview envelope.
    val payload = runCatching { JSONObject(record.payloadJson).let { it.optJSONObject("invoice") ?: it } }.getOrDefault(JSONObject())
    fun text(key: String) = payload.optString(key).takeIf { it.isNotBlank() && it != "null" }
    val invoice = section == MobileSection.SALES || section == MobileSection.PURCHASES
    val title = if (invoice) text("invoiceNumber")?.let { "فاتورة ${invoiceDocumentNumber(it)}" } else null
    val currency = text("currency").orEmpty()
    val details = listOfNotNull(
        text("customerName") ?: text("supplierName"),
        text("date")?.let(::businessDateLabel),
        text("grandTotal")?.let { "الإجمالي: ${amountLabel(it, currency)}" },
        text("remainingAmount")?.takeIf { invoice }?.let { "المتبقي: ${amountLabel(it, currency)}" },
        text("status")?.let(::invoiceStatusLabel),
        text("phone"),
        text("unit"),
        (text("warehouseStock") ?: text("stock"))?.let { "المخزون: $it" },
        text("salePrice")?.let { "سعر البيع: ${amountLabel(it)}" },
        text("balance")?.let { "الرصيد: ${amountLabel(it, currency)}" },
        text("quantity")?.let { "الكمية: $it" },
    )
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title ?: text("fullName") ?: text("name") ?: text("nameAr") ?: text("productName") ?: record.recordId,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            details.forEach { line ->
                Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
