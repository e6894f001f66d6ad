/*
 * Plans offline warmup of the invoice product catalog: which warehouses to warm and for which
 * invoice mode, the cache key for each, and the product queries that fill it. A target's purchase
 * flag and warehouse match the first two parameters of the key and query builders. The warehouse
 * filters return nothing until the mobile workspace scope is resolved.
 */
package com.dalvara.app.data.repository

/**
 * The roastery flag is part of the key because it changes the query set; purchase, "w1", false
 * gives "invoice-products:purchase:warehouse=w1:roastery=0".
 */
internal fun invoiceProductCatalogKey(
    purchase: Boolean,
    warehouseId: String,
    roasteryEnabled: Boolean
): String =
    "invoice-products:${if (purchase) "purchase" else "sale"}" +
        ":warehouse=$warehouseId:roastery=${if (roasteryEnabled) "1" else "0"}"

internal fun invoiceProductQueries(
    purchase: Boolean,
    warehouseId: String,
    roasteryEnabled: Boolean
): List<ProductQuery> = buildList {
    // The plain warehouse query is always first, and it is the only one when roastery is off.
    add(ProductQuery(warehouseId = warehouseId))
    if (!roasteryEnabled) return@buildList
    // With roastery on, a purchase gets four queries (raw with and without ingredients, plus
    // roasted) and a sale gets two.
    if (purchase) {
        add(ProductQuery(stage = "raw", ingredients = true, warehouseId = warehouseId))
        add(ProductQuery(stage = "raw", ingredients = false, warehouseId = warehouseId))
        add(ProductQuery(stage = "roasted", ingredients = false, warehouseId = warehouseId))
    } else {
        add(ProductQuery(stage = "roasted", ingredients = false, warehouseId = warehouseId))
    }
}

/**
 * Warms only warehouses that the resolved mobile workspace scope grants. Sale
 * targets require the "add" sales permission; purchase targets require the
 * purchases module and the "add" purchases permission.
 */
fun invoiceCatalogWarmupTargets(
    session: NativeSession,
    serverWarehouseIds: List<String>
): List<InvoiceCatalogWarmupTarget> {
    // An unresolved scope warms nothing rather than every server warehouse.
    if (!session.mobileWorkspaceScopeResolved) return emptyList()
    // Server order is kept, blank IDs are dropped and repeated IDs stay repeated.
    val grantedWarehouses = serverWarehouseIds
        .filter { it.isNotBlank() && it in session.mobileWorkspaceAccessibleWarehouseIds }
    // The "== true" makes a missing "sales" entry count as no permission.
    val canSale = session.permissions["sales"]?.contains("add") == true
    val canPurchase =
        "purchases" in session.enabledModules &&
            session.permissions["purchases"]?.contains("add") == true
    // The sale target precedes the purchase target for each warehouse: ["w1","w2"] with both
    // rights gives (false,w1), (true,w1), (false,w2), (true,w2).
    return buildList {
        grantedWarehouses.forEach { warehouse ->
            if (canSale) add(InvoiceCatalogWarmupTarget(false, warehouse))
            if (canPurchase) add(InvoiceCatalogWarmupTarget(true, warehouse))
        }
    }
}

fun offlineAccessibleInvoiceWarehouses(
    serverWarehouses: List<Pair<String, String>>,
    scopeResolved: Boolean,
    accessibleWarehouseIds: Set<String>
): List<Pair<String, String>> {
    if (!scopeResolved) return emptyList()
    // Only the first element of each pair is matched as the ID.
    return serverWarehouses.filter { (id) ->
        id.isNotBlank() && id in accessibleWarehouseIds
    }
}
