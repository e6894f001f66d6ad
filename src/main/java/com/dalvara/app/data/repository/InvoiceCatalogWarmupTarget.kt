/*
 * Names one warehouse and whether its invoice catalog is warmed for purchases or sales.
 */
package com.dalvara.app.data.repository

data class InvoiceCatalogWarmupTarget(
    val purchase: Boolean,
    val warehouseId: String
)
