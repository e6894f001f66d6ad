/*
 * Renders an invoice held in a JSON envelope into a PDF file in the app cache and returns a
 * FileProvider content URI for it. export either lays out one tall single page for 58mm or 80mm
 * thermal paper, built from the text and bold pairs of buildParagraphs, or hands off to exportA4,
 * which spreads a header, a five-column item table, totals and notes across 595x842-point pages.
 * Both paths share drawCircularLogo for the company mark, decodeLogo for a base64 data-URI logo,
 * money for amounts and hasArabic to pick right-to-left direction. Each text block is a
 * StaticLayout translated into place, because a layout draws at its own origin.
 */
package com.dalvara.app.ui.screens.invoices

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.Base64

import androidx.core.content.FileProvider

import com.dalvara.app.ui.format.businessDateLabel
import com.dalvara.app.ui.format.invoiceDocumentNumber

import java.io.File
import java.math.BigDecimal
import java.util.Locale

import org.json.JSONObject

internal object InvoicePdfExporter {
    /**
     * A PDF point is 1/72 inch and an inch is 25.4 mm, so this is about 2.835 points per
     * millimetre.
     */
    private const val POINTS_PER_MM = 72f / 25.4f
    /**
     * Decoded base64 payloads larger than this many bytes are dropped, and the company falls back
     * to the initial-letter badge.
     */
    private const val MAX_LOGO_BYTES = 2_000_000

    /**
     * Returns a content URI for the written PDF. Throws IllegalArgumentException for any width
     * other than 58, 80 or 210, or when the envelope has no invoice object. Width 210 selects the
     * paginated A4 layout, and the other two widths produce a single receipt page.
     */
    fun export(context: Context, envelope: JSONObject, purchase: Boolean, widthMm: Int): Uri {
        require(widthMm == 58 || widthMm == 80 || widthMm == 210) {
            "Supported paper widths are A4, 58mm and 80mm"
        }
        if (widthMm == 210) return exportA4(context, envelope, purchase)
        val invoice = envelope.optJSONObject("invoice") ?: throw IllegalArgumentException("Invoice data is missing")
        // Example: 80mm gives 80 * 2.835 = 226.77, truncated to 226 points, so textWidth is 226 -
        // 38 = 188. 58mm gives 164 points and a text width of 126.
        val paperPoints = (widthMm * POINTS_PER_MM).toInt()
        val margin = 19
        val textWidth = paperPoints - margin * 2
        val lines = buildParagraphs(envelope, invoice, purchase)
        val company = envelope.optJSONObject("company") ?: JSONObject()
        // Arabic anywhere in the serialized envelope makes every receipt paragraph right-to-left,
        // not only the Arabic ones. The company name and contact lines choose their direction
        // separately.
        val rtl = hasArabic(envelope.toString())
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = if (widthMm == 58) 8.5f else 9.5f
            typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
        }
        val boldPaint = TextPaint(bodyPaint).apply { typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD) }
        val companyPaint = TextPaint(boldPaint).apply { textSize = if (widthMm == 58) 11f else 13f }
        // A blank company name falls back to a fixed Arabic placeholder. That keeps the header and
        // the logo badge's initial non-empty.
        val companyName = company.optString("companyName").ifBlank { "مؤسسة النموذج" }
        val companyLayout = StaticLayout.Builder.obtain(companyName, 0, companyName.length, companyPaint, textWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setTextDirection(if (hasArabic(companyName)) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
            .setIncludePad(false).build()
        // Only phone and email values that are present become lines. They use forced RTL with
        // ALIGN_OPPOSITE, which puts them on the side opposite the paragraph start, so the left
        // edge under RTL. The paint paired with each layout is not read when drawing.
        val contactParagraphs = listOf("الهاتف: " to company.optString("phone"), "البريد الإلكتروني: " to company.optString("email"))
            .filter { it.second.isNotBlank() }.map { (prefix, value) -> "$prefix$value" }
            .map { text ->
                StaticLayout.Builder.obtain(text, 0, text.length, bodyPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
                    .setTextDirection(TextDirectionHeuristics.RTL)
                    .setIncludePad(false).build() to bodyPaint
            }
        // Each text and bold pair from buildParagraphs becomes a layout paired with its paint. The
        // drawing loop below indexes lines with the same index, so the two lists must stay the
        // same length and order.
        val paragraphs = lines.map { (text, bold) ->
            val paint = if (bold) boldPaint else bodyPaint
            StaticLayout.Builder.obtain(text, 0, text.length, paint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(if (rtl) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
                .setIncludePad(false).setLineSpacing(1f, 1.08f).build() to paint
        }
        val logo = decodeLogo(company.optString("logo"))
        // With a logo, the height is the logo's aspect ratio applied to textWidth, capped at 72
        // and at textWidth. Example: a 400x200 logo at width 188 gives 94, which is capped to 72.
        // Without a logo the size is 48. The rect built from it is square, so the circle diameter
        // equals logoSize.
        val logoSize = logo?.let { minOf(textWidth, (it.height.toFloat() * textWidth / it.width).toInt().coerceAtMost(72)) } ?: 48
        val headerHeight = companyLayout.height + 5 + logoSize + 5 + contactParagraphs.sumOf { it.first.height + 3 } + 50
        // The page has to be sized before drawing, because a PdfDocument page cannot grow. This
        // estimate adds the header, every paragraph height, 4 points per line and 100 points of
        // slack, with a floor of 220 points.
        val totalHeight = maxOf(220, headerHeight + paragraphs.sumOf { it.first.height } + lines.size * 4 + 100)
        val pdf = PdfDocument()
        try {
            val page = pdf.startPage(PdfDocument.PageInfo.Builder(paperPoints, totalHeight, 1).create())
            val canvas = page.canvas
            var y = 19
            // The save, translate and restore sequence places the layout at the margin and current
            // y without moving later drawing.
            canvas.save(); canvas.translate(margin.toFloat(), y.toFloat()); companyLayout.draw(canvas); canvas.restore()
            y += companyLayout.height + 5
            val logoRect = RectF(paperPoints / 2f - logoSize / 2f, y.toFloat(), paperPoints / 2f + logoSize / 2f, (y + logoSize).toFloat())
            drawCircularLogo(canvas, logo, logoRect, companyName)
            y += logoSize + 8
            contactParagraphs.forEach { (layout, _) ->
                canvas.save(); canvas.translate(margin.toFloat(), y.toFloat()); layout.draw(canvas); canvas.restore()
                y += layout.height + 3
            }
            val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(37, 99, 235); strokeWidth = 1.5f }
            canvas.drawLine(margin.toFloat(), y.toFloat(), paperPoints - margin.toFloat(), y.toFloat(), rule)
            y += 8
            // The first paragraph (the invoice type title) gets 6 points below it instead of 4.
            // After it, and after any line beginning with an em dash (the section markers from
            // buildParagraphs), a thin grey rule is drawn and 5 more points are added.
            paragraphs.forEachIndexed { index, (layout, paint) ->
                canvas.save(); canvas.translate(margin.toFloat(), y.toFloat()); layout.draw(canvas); canvas.restore()
                y += layout.height + if (index == 0) 6 else 4
                if (index == 0 || lines[index].first.startsWith("—")) {
                    canvas.drawLine(margin.toFloat(), y.toFloat(), paperPoints - margin.toFloat(), y.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; strokeWidth = 0.8f })
                    y += 5
                }
            }
            pdf.finishPage(page)
            // mkdirs is idempotent, so repeated exports reuse the same cache folder. A later
            // export of the same number and width overwrites the earlier file.
            val directory = File(context.cacheDir, "invoice_exports").apply { mkdirs() }
            // Characters outside letters, digits, underscore and hyphen become underscores, and
            // the result is limited to 48 characters. Example: "INV/7 A" becomes "INV_7_A". A
            // missing number yields "invoice".
            val number = invoice.optString("invoiceNumber", "invoice").replace(Regex("[^A-Za-z0-9_-]"), "_").take(48)
            val file = File(directory, "shamel-$number-${widthMm}mm.pdf")
            file.outputStream().use { pdf.writeTo(it) }
            // The authority must match a FileProvider declared with this package-derived name that
            // exposes the cache directory. Otherwise getUriForFile throws.
            return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        } finally {
            pdf.close()
            logo?.recycle()
        }
    }

    /**
     * Builds a multi-page A4 document. Local functions share page, canvas, y and pageIndex through
     * closure: startPage opens a page and sets y below its header, rows advance y, and newPage
     * closes the current page and opens a continuation page when the next block would pass the
     * 790-point limit (842 - 52). finishPage must run before the document is written.
     */
    private fun exportA4(context: Context, envelope: JSONObject, purchase: Boolean): Uri {
        val invoice = envelope.optJSONObject("invoice") ?: throw IllegalArgumentException("Invoice data is missing")
        val number = displayedInvoiceNumber(invoice)
        val company = envelope.optJSONObject("company") ?: JSONObject()
        val party = envelope.optJSONObject(if (purchase) "supplier" else "customer") ?: JSONObject()
        val lines = envelope.optJSONArray("lines")
        // A blank currency becomes USD here. The thermal path passes the raw currency, so money
        // may print amounts there with no suffix.
        val currency = invoice.optString("currency").ifBlank { "USD" }
        val pageWidth = 595; val pageHeight = 842; val margin = 36f; val contentWidth = pageWidth - margin * 2
        val blue = Color.rgb(37, 99, 235)
        val dark = Color.rgb(31, 41, 55)
        val muted = Color.rgb(107, 114, 128)
        val soft = Color.rgb(249, 250, 252)
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = dark; textSize = 10f; typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL) }
        val smallPaint = TextPaint(bodyPaint).apply { textSize = 8.5f; color = muted }
        val boldPaint = TextPaint(bodyPaint).apply { typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD) }
        val titlePaint = TextPaint(boldPaint).apply { textSize = 18f; color = blue }
        val headerPaint = TextPaint(boldPaint).apply { textSize = 9f; color = Color.WHITE }
        // The column widths add up to 523, which equals contentWidth (595 - 72), so the table
        // exactly fills the space between margins. Index 0 is the rightmost column.
        val widths = intArrayOf(30, 218, 64, 94, 117)
        val pdf = PdfDocument(); var pageIndex = 0; var page: PdfDocument.Page? = null; var canvas: Canvas? = null; var y = 0f

        // Draws the footer rule at 808 and a centred line of company name, number and page index
        // at 824, below the 790 content limit. It then clears page and canvas. When no page is
        // open it does nothing, so an extra call is harmless.
        fun finishPage() {
            val activePage = page ?: return
            val activeCanvas = canvas ?: return
            activeCanvas.drawLine(margin, 808f, pageWidth - margin, 808f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(229, 231, 235); strokeWidth = 0.7f })
            activeCanvas.drawText("${company.optString("companyName")} · $number · $pageIndex", pageWidth / 2f, 824f, TextPaint(smallPaint).apply { textAlign = Paint.Align.CENTER })
            pdf.finishPage(activePage); page = null; canvas = null
        }

        // A continuation page gets a two-line compact header and starts at y = 76. The first page
        // gets the full company header, info boxes and party details. Both kinds end with the
        // table header and 26 points of spacing, so every page's rows sit under column titles.
        fun startPage(continuation: Boolean) {
            pageIndex += 1
            val started = pdf.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex).create())
            page = started; canvas = started.canvas
            if (continuation) {
                drawParagraph(canvas!!, "${company.optString("companyName")} · $number", margin, 28f, contentWidth.toInt(), boldPaint)
                drawParagraph(canvas!!, "تفاصيل الفاتورة · متابعة", margin, 47f, contentWidth.toInt(), smallPaint)
                y = 76f
            } else {
                val companyName = company.optString("companyName").ifBlank { "مؤسسة النموذج" }
                val companyHeight = drawParagraph(canvas!!, companyName, margin, 20f, contentWidth.toInt(), TextPaint(titlePaint).apply { textSize = 18f }, Layout.Alignment.ALIGN_CENTER)
                val logo = decodeLogo(company.optString("logo"))
                // The logo sits at 48 or just under the company name, whichever is lower, so a
                // name wrapping onto several lines pushes the logo down.
                val logoTop = maxOf(48f, 20f + companyHeight + 4f)
                val logoRect = RectF(pageWidth / 2f - 38f, logoTop, pageWidth / 2f + 38f, logoTop + 76f)
                drawCircularLogo(canvas!!, logo, logoRect, companyName, blue)
                // The bitmap is only needed while drawing this header, so it is released right
                // away. Continuation pages do not decode it again.
                logo?.recycle()
                val contacts = listOf("الهاتف: " to company.optString("phone"), "البريد الإلكتروني: " to company.optString("email")).filter { it.second.isNotBlank() }
                var contactTop = 48f
                contacts.forEach { (prefix, value) ->
                    val h = drawParagraph(canvas!!, "$prefix$value", margin, contactTop, 158, smallPaint, Layout.Alignment.ALIGN_OPPOSITE)
                    contactTop += h + 4
                }
                val address = listOf("address", "city", "taxNumber").map { company.optString(it) }.filter { it.isNotBlank() }.joinToString(" · ")
                val addressHeight = if (address.isBlank()) 0 else drawParagraph(canvas!!, address, margin, logoRect.bottom + 4f, contentWidth.toInt(), smallPaint, Layout.Alignment.ALIGN_CENTER)
                // The blue rule sits at least at 134, or lower when an address line under the logo
                // needs the space.
                val ruleY = maxOf(134f, logoRect.bottom + 4f + addressHeight + 5f)
                canvas!!.drawLine(margin, ruleY, pageWidth - margin, ruleY, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blue; strokeWidth = 2.5f })
                y = ruleY + 14f
                drawParagraph(canvas!!, if (purchase) "فاتورة مشتريات" else "فاتورة مبيعات", margin, y, contentWidth.toInt(), titlePaint); y += 32f
                val info = listOf(
                    "رقم الفاتورة" to number,
                    "التاريخ" to businessDateLabel(invoice.optString("date", "—")),
                    if (purchase) "المورد" to party.optString("fullName", "—") else "العميل" to party.optString("fullName", "عميل نقدي"),
                    "الحالة" to statusLabel(invoice.optString("status"), invoice.optBoolean("_serverConfirmed", true))
                )
                // Two boxes per row: boxWidth = (523 - 10) / 2 = 256.5. Even indices take the
                // right column (302.5 to 559) and odd indices the left (36 to 292.5). Rows are 48
                // points apart, so the four items fill two rows, and the later y += 104 clears
                // them.
                val boxWidth = (contentWidth - 10f) / 2f
                info.forEachIndexed { index, (label, value) ->
                    val row = index / 2
                    val right = pageWidth - margin - (index % 2) * (boxWidth + 10f)
                    val left = right - boxWidth
                    val top = y + row * 48f
                    canvas!!.drawRoundRect(RectF(left, top, right, top + 40f), 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = soft })
                    drawParagraph(canvas!!, label, left + 10f, top + 6f, boxWidth.toInt() - 20, smallPaint)
                    drawParagraph(canvas!!, value, left + 10f, top + 20f, boxWidth.toInt() - 20, boldPaint)
                }
                y += 104f
                party.optString("phone").takeIf { it.isNotBlank() }?.let {
                    drawParagraph(canvas!!, "هاتف ${if (purchase) "المورد" else "العميل"}: $it", margin, y, contentWidth.toInt(), smallPaint)
                    y += 18f
                }
                if (purchase) envelope.optJSONObject("warehouse")?.optString("name")?.takeIf { it.isNotBlank() }?.let {
                    drawParagraph(canvas!!, "المستودع: $it", margin, y, contentWidth.toInt(), smallPaint)
                    y += 18f
                }
            }
            drawTableHeader(canvas!!, margin, pageWidth - margin, y, widths, headerPaint, blue, ::drawParagraph); y += 26f
        }

        fun newPage() {
            finishPage()
            startPage(true)
        }

        startPage(false)
        // A null lines array gives zero iterations. Entries that are not objects are skipped, but
        // i still counts them, so the row number and stripe parity follow array positions.
        for (i in 0 until (lines?.length() ?: 0)) {
            val line = lines?.optJSONObject(i) ?: continue
            val product = line.optString("productName").ifBlank { line.optString("description", "-") }
            val unit = line.optString("unit").takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
            val rowValues = listOf(
                (i + 1).toString(),
                product,
                line.optString("quantity") + unit,
                money(line.optString("unitPrice"), currency),
                money(line.optString("totalAmount").ifBlank { line.optString("lineTotal") }, currency),
            )
            // The item name and line total use bold. Only the name column uses normal alignment,
            // and the rest are centred. Each layout is 8 points narrower than its column, which
            // leaves a 4-point inset on each side.
            val paragraphs = rowValues.mapIndexed { column, value ->
                val paint = if (column == 1 || column == 4) boldPaint else bodyPaint
                StaticLayout.Builder.obtain(value, 0, value.length, paint, (widths[column] - 8).coerceAtLeast(1))
                    .setAlignment(if (column == 1) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_CENTER)
                    .setTextDirection(if (hasArabic(value)) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
                    .setIncludePad(false).setLineSpacing(1f, 1.05f).build() to paint
            }
            // A row is as tall as its tallest wrapped cell plus 10 points, and never less than 30.
            // The page break is decided before drawing, so a row is never split across pages.
            val rowHeight = maxOf(30, paragraphs.maxOf { it.first.height } + 10)
            if (y + rowHeight > pageHeight - 52f) newPage()
            canvas!!.apply {
                if (i % 2 == 1) drawRect(margin, y, pageWidth - margin, y + rowHeight, Paint().apply { color = soft })
                // Columns are placed from the right edge leftward, matching drawTableHeader, so
                // column 0 (the row number) is rightmost.
                var x = pageWidth - margin
                paragraphs.forEachIndexed { column, (layout, _) ->
                    x -= widths[column]
                    save(); translate(x + 4f, y + 5f); layout.draw(this); restore()
                }
                drawLine(margin, y + rowHeight, pageWidth - margin, y + rowHeight, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(229, 231, 235); strokeWidth = 0.7f })
            }
            y += rowHeight
        }

        // A 150-point block is reserved before the totals. If that does not fit, the totals move
        // to a new page under a repeated table header.
        if (y + 150 > pageHeight - 52f) newPage()
        y += 18f
        // Totals sit in a 270-point box against the right margin. The label spans 112 points from
        // x = 289, and the value spans 152 points from 407 to the right margin at 559.
        val boxLeft = pageWidth - margin - 270f
        listOf("discountAmount" to "الخصم", "taxAmount" to "الضريبة", "grandTotal" to "الإجمالي", "paidAmount" to "المدفوع", "remainingAmount" to "المتبقي")
            .filter { invoice.has(it.first) && !invoice.isNull(it.first) }.forEach { (key, label) ->
                val bold = key == "grandTotal"
                if (bold) canvas!!.drawLine(boxLeft, y, pageWidth - margin, y, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dark; strokeWidth = 1.5f })
                if (bold) y += 10f
                val paint = if (bold) boldPaint else bodyPaint
                drawParagraph(canvas!!, label, boxLeft, y, 112, paint)
                drawParagraph(canvas!!, money(invoice.optString(key), currency), boxLeft + 118f, y, 152, paint, Layout.Alignment.ALIGN_OPPOSITE)
                y += if (bold) 25f else 20f
            }

        val payments = envelope.optJSONArray("payments")
        // The first non-blank method found in payments is used; otherwise the invoice's own field.
        // Unlike buildParagraphs, a blank result prints no payment line at all.
        val paymentMethod = (0 until (payments?.length() ?: 0)).mapNotNull { payments?.optJSONObject(it)?.optString("paymentMethod")?.takeIf { value -> value.isNotBlank() } }.distinct().firstOrNull()
            ?: invoice.optString("paymentMethod")
        if (paymentMethod.isNotBlank()) {
            if (y + 25 > pageHeight - 52f) newPage()
            drawParagraph(canvas!!, "طريقة الدفع: ${paymentLabel(paymentMethod)}", margin, y, contentWidth.toInt(), bodyPaint)
            y += 20f
        }
        listOf("مندوب المبيعات: " to invoice.optString("salespersonName"), "ملاحظات: " to invoice.optString("notes"))
            .filter { it.second.isNotBlank() }.forEach { (label, value) ->
                val text = label + value
                // The paragraph is measured first with the same paint and width, so the page break
                // happens before drawing. drawParagraph itself adds 1.08 line spacing, which this
                // measurement leaves out, so the 10-point pad absorbs the difference.
                val h = StaticLayout.Builder.obtain(text, 0, text.length, bodyPaint, contentWidth.toInt()).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(if (hasArabic(text)) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR).setIncludePad(false).build().height
                if (y + h + 10 > pageHeight - 52f) newPage()
                y += drawParagraph(canvas!!, text, margin, y, contentWidth.toInt(), bodyPaint) + 8
            }
        if (y + 44 > pageHeight - 52f) newPage()
        canvas!!.drawText("شكرًا لتعاملكم معنا — ${company.optString("companyName")}", pageWidth / 2f, y + 25f, TextPaint(smallPaint).apply { textAlign = Paint.Align.CENTER })
        // The last page has to be finished before writeTo, which only emits completed pages.
        finishPage()
        return try {
            val directory = File(context.cacheDir, "invoice_exports").apply { mkdirs() }
            val name = invoice.optString("invoiceNumber", "invoice").replace(Regex("[^A-Za-z0-9_-]"), "_").take(48)
            val file = File(directory, "shamel-$name-a4.pdf")
            // The A4 file name ends in -a4, so it never collides with the thermal files for the
            // same invoice number. The document is closed whether or not writing succeeds.
            file.outputStream().use(pdf::writeTo)
            FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        } finally { pdf.close() }
    }

    /**
     * Lays out one text block at (x, y) with its direction taken from its own content, and returns
     * its height so callers can advance y. An empty string draws nothing and returns 0. A width
     * below 1 is raised to 1, because StaticLayout needs a positive width.
     */
    private fun drawParagraph(canvas: Canvas, value: String, x: Float, y: Float, width: Int, paint: TextPaint, alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL): Int {
        if (value.isEmpty()) return 0
        val layout = StaticLayout.Builder.obtain(value, 0, value.length, paint, width.coerceAtLeast(1))
            .setAlignment(alignment).setTextDirection(if (hasArabic(value)) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
            .setIncludePad(false).setLineSpacing(1f, 1.08f).build()
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore(); return layout.height
    }

    private fun drawCell(canvas: Canvas, value: String, rightEdge: Float, y: Float, width: Int, paint: TextPaint, center: Boolean): Int =
        drawParagraph(canvas, value, rightEdge + 4f, y + 5f, width - 8, paint, if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL)

    /**
     * Fills a blue rounded bar exactly as wide as the summed column widths, right-aligned to
     * tableRight. The drawing function is passed in as a parameter, and the caller supplies
     * drawParagraph.
     */
    private fun drawTableHeader(
        canvas: Canvas,
        contentX: Float,
        tableRight: Float,
        top: Float,
        columnWidths: IntArray,
        paint: TextPaint,
        blue: Int,
        drawParagraph: (Canvas, String, Float, Float, Int, TextPaint, Layout.Alignment) -> Int,
    ) {
        canvas.drawRoundRect(RectF(tableRight - columnWidths.sum(), top, tableRight, top + 24f), 4f, 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blue })
        // Columns run from the right edge towards the left.
        var x = tableRight
        // The titles match the row values column by column: index, item, quantity, unit price and
        // total.
        listOf("#", "الصنف", "الكمية", "السعر", "الإجمالي").forEachIndexed { index, value ->
            x -= columnWidths[index]
            drawParagraph(canvas, value, 4f + x, 6f + top, columnWidths[index] - 8, paint, if (index == 1) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_CENTER)
        }
    }

    /**
     * The order of the cases decides the result. An unconfirmed invoice shows the pending-sync
     * label whatever its status. Known statuses map to Arabic labels, any other non-blank status
     * is printed as given, and a blank or "confirmed" status gets the confirmed label.
     */
    private fun statusLabel(status: String, confirmed: Boolean): String = when {
        !confirmed -> "غير معتمدة - بانتظار المزامنة"
        status.equals("paid", ignoreCase = true) -> "مدفوعة"
        status.equals("partial", ignoreCase = true) -> "مدفوعة جزئيًا"
        status.equals("cancelled", ignoreCase = true) || status.equals("canceled", ignoreCase = true) || status.equals("void", ignoreCase = true) -> "ملغاة"
        status.equals("pending_approval", ignoreCase = true) -> "بانتظار الموافقة"
        status.isNotBlank() && !status.equals("confirmed", ignoreCase = true) -> status
        else -> "مؤكدة"
    }

    /**
     * Produces the thermal receipt as ordered (text, bold) pairs. export draws a rule after the
     * first entry and after each entry starting with an em dash, so the section headings here keep
     * that leading dash. Each item adds two entries: a bold name, then a quantity times price
     * equals total line.
     */
    private fun buildParagraphs(envelope: JSONObject, invoice: JSONObject, purchase: Boolean): List<Pair<String, Boolean>> {
        val party = envelope.optJSONObject(if (purchase) "supplier" else "customer") ?: JSONObject()
        val confirmed = invoice.optBoolean("_serverConfirmed", true)
        val currency = invoice.optString("currency")
        val result = mutableListOf<Pair<String, Boolean>>()
        result += (if (purchase) "فاتورة مشتريات" else "فاتورة مبيعات") to true
        result += displayedInvoiceNumber(invoice) to true
        // Local drafts not yet confirmed by the server get an explicit warning line right under
        // the number.
        if (!confirmed) result += "مسودة محلية غير متزامنة — ليست فاتورة رسمية" to true
        result += "التاريخ: ${businessDateLabel(invoice.optString("date", "—"))}" to false
        result += "${if (purchase) "المورد" else "العميل"}: ${party.optString("fullName", "—")}" to false
        party.optString("phone").takeIf { it.isNotBlank() }?.let { result += "الهاتف: $it" to false }
        if (purchase) envelope.optJSONObject("warehouse")?.optString("name")?.takeIf { it.isNotBlank() }?.let { result += "المستودع: $it" to false }
        result += "— الأصناف —" to true
        val lines = envelope.optJSONArray("lines")
        for (index in 0 until (lines?.length() ?: 0)) {
            val line = lines?.optJSONObject(index) ?: continue
            val name = line.optString("productName").ifBlank { line.optString("description", "صنف") }
            val unit = line.optString("unit").takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
            val quantity = line.optString("quantity"); val price = money(line.optString("unitPrice"), currency)
            val total = line.optString("totalAmount").ifBlank { line.optString("lineTotal") }
            result += name to true
            result += "$quantity$unit × $price = ${money(total, currency)}" to false
        }
        result += "— الإجماليات —" to true
        listOf(
            "discountAmount" to "الخصم",
            "taxAmount" to "الضريبة",
            "grandTotal" to "الإجمالي",
            "paidAmount" to "المدفوع",
            "remainingAmount" to "المتبقي",
        ).forEach { (key, label) ->
            if (invoice.has(key) && !invoice.isNull(key)) result += "$label: ${money(invoice.optString(key), currency)}" to (key == "grandTotal")
        }
        val paymentMethods = envelope.optJSONArray("payments")?.let { payments ->
            (0 until payments.length()).mapNotNull { index ->
                payments.optJSONObject(index)?.optString("paymentMethod")?.takeIf { it.isNotBlank() }
            }.distinct()
        }
        // The fallback order is the first payment method, then the invoice method, then a derived
        // label. The derived label is the same one paymentLabel gives for "credit" when paidAmount
        // is zero, blank or not a number; otherwise it is a fixed label for an unspecified method.
        val paymentMethod = paymentMethods?.firstOrNull() ?: invoice.optString("paymentMethod").takeIf { it.isNotBlank() }
        val payment = paymentMethod?.let(::paymentLabel)
            ?: if ((invoice.optString("paidAmount").toBigDecimalOrNull() ?: BigDecimal.ZERO).signum() == 0) "آجل" else "غير محددة"
        result += "طريقة الدفع: $payment" to false
        invoice.optString("salespersonName").takeIf { it.isNotBlank() }?.let { result += "مندوب المبيعات: $it" to false }
        invoice.optString("notes").takeIf { it.isNotBlank() }?.let { result += "ملاحظات: $it" to false }
        // The final status line uses the raw status string, not statusLabel, so the thermal
        // receipt can show an English value where A4 shows a translated one.
        result += (if (!confirmed) "حالة العملية: بانتظار المزامنة واعتماد الخادم" else "الحالة: ${invoice.optString("status", "مؤكدة من الخادم")}") to true
        result += "شكرًا لتعاملكم معنا" to false
        return result
    }

    /**
     * Only server-confirmed invoices go through invoiceDocumentNumber. Local drafts show the
     * stored number unchanged, and a missing number shows an em dash.
     */
    private fun displayedInvoiceNumber(invoice: JSONObject): String {
        val raw = invoice.optString("invoiceNumber", "—")
        val isConfirmed = invoice.optBoolean("_serverConfirmed", true)
        return if (isConfirmed) invoiceDocumentNumber(raw) else raw
    }

    /**
     * Numeric amounts lose trailing zeros without scientific notation. Example: "1500.00" becomes
     * 1.5E+3 and prints as "1500", and "12.50" prints as "12.5". Non-numeric text passes through
     * unchanged, and a blank amount becomes an em dash. trim drops the trailing space when the
     * currency is blank.
     */
    private fun money(amount: String, currency: String): String {
        val clean = amount.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: amount.ifBlank { "—" }
        return "$clean $currency".trim()
    }

    /**
     * Matching ignores case. Unknown methods are shown as they are stored.
     */
    private fun paymentLabel(method: String): String = when (method.lowercase(Locale.ROOT)) {
        "cash" -> "نقدي"
        "sham_cash" -> "شام كاش — بانتظار التحقق"
        "bank_transfer" -> "تحويل بنكي"
        "pos_terminal" -> "نقطة بيع"
        "credit" -> "آجل"
        else -> method
    }

    private fun drawCircularLogo(
        canvas: Canvas,
        logo: Bitmap?,
        rect: RectF,
        companyName: String,
        accent: Int = Color.rgb(37, 99, 235),
    ) {
        // The logo is fitted to the smaller side of the rect, so a non-square rect still gets a
        // round badge centred in it.
        val diameter = minOf(rect.width(), rect.height())
        val cx = rect.centerX();  val cy = rect.centerY(); val radius = diameter / 2f
        canvas.drawCircle(cx, cy, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        // Without a bitmap, the badge is an accent-filled disc with the first character of the
        // company name, centred vertically by offsetting the baseline by half of ascent plus
        // descent. A fixed Arabic letter is used only when the name is empty.
        if (logo == null) {
            canvas.drawCircle(cx, cy, radius - 1f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent })
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = diameter * .45f; typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)
            }
            val initial = companyName.firstOrNull()?.toString() ?: "ش"
            canvas.drawText(initial, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint)
            return
        }
        // The scale uses contain fitting, so the whole image fits inside the circle's bounding
        // square. Example: a 200x100 logo in a 76-point circle scales by 0.38 to 76x38, and the
        // circle clip trims its corners.
        val scale = minOf(diameter / logo.width, diameter / logo.height)
        val drawWidth = logo.width * scale; val drawHeight = logo.height * scale
        val destination = RectF(cx - drawWidth / 2f, cy - drawHeight / 2f, cx + drawWidth / 2f, cy + drawHeight / 2f)
        val clip = Path().apply { addCircle(cx, cy, radius - 1f, Path.Direction.CW) }
        canvas.save(); canvas.clipPath(clip)
        canvas.drawBitmap(logo, null, destination, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
        // The accent ring is at least 1 point wide, or 1.8% of the diameter; a 76-point badge gets
        // about 1.37.
        canvas.drawCircle(cx, cy, radius - 1f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent; style = Paint.Style.STROKE; strokeWidth = maxOf(1f, diameter * .018f)
        })
    }

    /**
     * Accepts only data:image/ URIs and decodes the base64 after the first comma. It returns null
     * for any other input, for base64 that fails to decode, for payloads over MAX_LOGO_BYTES, or
     * when the image cannot be decoded.
     */
    private fun decodeLogo(value: String): Bitmap? {
        if (!value.startsWith("data:image/", ignoreCase = true)) return null
        val bytes = runCatching { Base64.decode(value.substringAfter(',', ""), Base64.DEFAULT) }.getOrNull() ?: return null
        if (bytes.size > MAX_LOGO_BYTES) return null
        return runCatching {
            // The first decode reads only the dimensions, so the size check costs no pixel memory.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            var sample = 1
            // inSampleSize doubles until both sides fit within 768 pixels. Example: 2000x1500
            // needs 2000/4 = 500 and 1500/4 = 375, so the sample size is 4.
            while (options.outWidth / sample > 768 || options.outHeight / sample > 768) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull()
    }

    /**
     * Checks for characters in the Unicode Arabic block U+0600 to U+06FF. Arabic presentation
     * forms and other scripts do not count.
     */
    private fun hasArabic(value: String): Boolean = value.any { it.code in 0x0600..0x06FF }
}
