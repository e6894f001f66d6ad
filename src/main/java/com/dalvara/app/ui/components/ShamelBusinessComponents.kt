/*
 * Renders one cached record as a card. It parses the record's JSON payload, picks a title and
 * detail lines by section, and lays them out in a Material card. Sales and purchases get an
 * invoice-number title and a remaining-amount line. Reports build their lines from aging rows and
 * per-currency totals through agingReportLines, and their cards cannot be clicked. Other sections
 * fall back to name-like fields for the title.
 */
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
    // An absent key, a blank value and the literal "null" that optString gives for a JSON null are
    // all treated as missing.
    fun text(key: String) = payload.optString(key).takeIf { it.isNotBlank() && it != "null" }
    val invoice = section == MobileSection.SALES || section == MobileSection.PURCHASES
    // An aging report is shown whole in its card and opens no details.
    val report = section == MobileSection.REPORTS
    val title = when {
        invoice -> text("invoiceNumber")?.let { "فاتورة ${invoiceDocumentNumber(it)}" }
        // Any report record other than customer-aging is titled as supplier aging.
        report -> if (record.recordId == "customer-aging") "ذمم العملاء حسب العمر" else "ذمم الموردين حسب العمر"
        else -> null
    }
    val currency = text("currency").orEmpty()
    // Each balances entry is shown as an amount with its own currency, so two entries read "A ·
    // B". An empty array gives a blank string, which becomes null.
    val balances = payload.optJSONArray("balances")?.let { list ->
        (0 until list.length()).mapNotNull(list::optJSONObject).joinToString(" · ") { amountLabel(it.optString("amount"), it.optString("currency")) }
    }?.takeIf { it.isNotBlank() }
    // listOfNotNull drops lines with no value, so a card shows only the fields its payload holds.
    // The balance line prefers a single balance in the payload currency over the per-currency
    // list.
    val details = if (report) agingReportLines(payload) else listOfNotNull(
        text("customerName") ?: text("supplierName"),
        text("date")?.let(::businessDateLabel),
        text("grandTotal")?.let { "الإجمالي: ${amountLabel(it, currency)}" },
        text("remainingAmount")?.takeIf { invoice }?.let { "المتبقي: ${amountLabel(it, currency)}" },
        text("status")?.let(::invoiceStatusLabel),
        text("phone"),
        text("unit"),
        (text("warehouseStock") ?: text("stock"))?.let { "المخزون: $it" },
        text("salePrice")?.let { "سعر البيع: ${amountLabel(it)}" },
        (text("balance")?.let { amountLabel(it, currency) } ?: balances)?.let { "الرصيد: $it" },
        text("quantity")?.let { "الكمية: $it" },
    )
    Card(modifier = Modifier.fillMaxWidth().clickable(enabled = !report, onClick = onClick)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title falls back through the name fields to the record id, so a card always has
            // a heading.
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

private val AGING_BUCKETS = listOf(
    "current" to "غير مستحقة",
    "d1_30" to "1-30 يومًا",
    "d31_60" to "31-60 يومًا",
    "d61_90" to "61-90 يومًا",
    "over90" to "أكثر من 90 يومًا",
)

/** Each party's total and its amounts by age, then the totals per currency. */
private fun agingReportLines(report: JSONObject): List<String> {
    // Non-object entries in rows are skipped. A missing rows array counts as empty and shows only
    // the no-open-balances line, without totals.
    val rows = report.optJSONArray("rows")?.let { list -> (0 until list.length()).mapNotNull(list::optJSONObject) }.orEmpty()
    if (rows.isEmpty()) return listOf("لا توجد ذمم مفتوحة")
    val totals = report.optJSONObject("totals") ?: JSONObject()
    return rows.map { row ->
        val currency = row.optString("currency")
        // Only buckets with a nonzero amount are listed, and a value that does not parse counts as
        // zero. For example, current 1.50 with the others at 0 gives "غير مستحقة: 1.50".
        val ages = AGING_BUCKETS.filter { (row.optString(it.first).toBigDecimalOrNull()?.signum() ?: 0) != 0 }
            .joinToString(" · ") { (key, label) -> "$label: ${amountLabel(row.optString(key))}" }
        "${row.optString("name").ifBlank { row.optString("partyId") }}: ${amountLabel(row.optString("total"), currency)} ($ages)"
    } + totals.keys().asSequence().map { "الإجمالي: ${amountLabel(totals.optString(it), it)}" }
}
