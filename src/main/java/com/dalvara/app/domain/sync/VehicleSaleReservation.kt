/*
 * Holds a sale's warehouse, per-product quantities, status and update time for stock projection.
 */
package com.dalvara.app.domain.sync

import java.math.BigDecimal

data class VehicleSaleReservation(
    val warehouseId: String,
    val productQuantities: Map<String, BigDecimal>,
    val status: String,
    val updatedAtEpochMs: Long
)
