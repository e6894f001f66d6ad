/*
 * Turns warehouse data into (id, label) options, orders them with cached-product warehouses first,
 * and picks the initial selection from that list.
 */
package com.dalvara.app.domain.invoice

/**
 * Returns the distribution id only when it matches a listed id; a null or unlisted id gives an
 * empty string.
 */
fun initialInvoiceWarehouseSelection(
    warehouses: List<Pair<String, String>>,
    distributionWarehouseId: String? = null,
): String =
    distributionWarehouseId?.takeIf { id -> warehouses.any { it.first == id } }.orEmpty()

fun invoiceWarehouseOption(
    id: String,
    warehouseName: String,
    salesPointName: String? = null,
    salesPointType: String? = null,
): Pair<String, String>? {
    if (id.isBlank()) return null
    // A blank sales point name falls back to the warehouse name; if both are blank, no option is
    // made.
    val baseLabel = salesPointName?.trim()?.takeIf { it.isNotEmpty() }
        ?: warehouseName.trim().takeIf { it.isNotEmpty() }
        ?: return null
    // The type match ignores case and surrounding spaces, so " Vehicle " gets the vehicle prefix.
    val prefix = when (salesPointType?.trim()?.lowercase()) {
        "vehicle" -> "سيارة توزيع · "
        "stall" -> "نقطة بيع · "
        else -> ""
    }
    return id to "$prefix$baseLabel"
}

fun prioritizeCachedInvoiceWarehouses(
    warehouses: List<Pair<String, String>>,
    warehouseIdsWithCachedProducts: Set<String>,
): List<Pair<String, String>> =
    warehouses.withIndex()
        .sortedWith(
            compareBy<IndexedValue<Pair<String, String>>> { indexed ->
                if (indexed.value.first in warehouseIdsWithCachedProducts) 0 else 1
            }.thenBy { it.index },
        )
        .map { it.value }

// An invoice can be opened while online, or offline when products are already cached.
fun canOpenInvoiceWithoutCachedProducts(online: Boolean, hasCachedProducts: Boolean): Boolean =
    online || hasCachedProducts
