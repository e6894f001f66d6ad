/*
 * Decides whether a vehicle sale may be queued offline, and estimates how much of a product is
 * left in a vehicle warehouse. mayQueueVehicleSale checks warehouse scope, a cached vehicle and
 * module and permission rules. projectedVehicleStock subtracts eligible reservations from a server
 * stock snapshot.
 */
package com.dalvara.app.domain.sync

import java.math.BigDecimal

fun mayQueueVehicleSale(
    authorization: AuthorizationSnapshot?,
    tenantId: String,
    userId: String,
    warehouseId: String,
    scopeResolved: Boolean,
    accessibleWarehouseIds: Set<String>,
    hasCachedAssignedVehicle: Boolean,
    nowEpochMs: Long = System.currentTimeMillis()
): Boolean {
    if (warehouseId.isBlank()) return false
    // An unresolved scope rejects the sale even if the warehouse is listed as accessible.
    if (!scopeResolved || warehouseId !in accessibleWarehouseIds) return false

    // Besides sales add through mayCreateOfflineDraft, one of the two distribution modules and the
    // pos module with view permission are also required.
    return hasCachedAssignedVehicle &&
        authorization != null &&
        mayCreateOfflineDraft(
            rule = OfflineOperationRule(
                capability = OfflineCapability.OFFLINE_QUEUEABLE,
                permissionModule = "sales",
                permissionAction = "add"
            ),
            auth = authorization,
            tenantId = tenantId,
            userId = userId,
            nowEpochMs = nowEpochMs
        ) &&
        (
            "distribution" in authorization.enabledModules ||
                "roastery-distribution" in authorization.enabledModules
            ) &&
        "pos" in authorization.enabledModules &&
        authorization.permissions["pos"].orEmpty().contains("view")
}

fun projectedVehicleStock(
    serverQuantity: BigDecimal,
    stockSnapshotAtEpochMs: Long,
    warehouseId: String,
    productId: String,
    reservations: List<VehicleSaleReservation>
): BigDecimal {
    if (warehouseId.isBlank() || productId.isBlank()) return BigDecimal.ZERO

    val reserved = reservations.fold(BigDecimal.ZERO) { total, reservation ->
        val eligible = reservation.warehouseId == warehouseId && when {
            reservation.status in RESERVED_LOCAL_STATES -> true
            // A synced reservation counts only if it was updated after the snapshot. With a
            // snapshot at 1000, an update at 1200 counts and an update at 900 does not.
            reservation.status == "SYNCED" -> {
                reservation.updatedAtEpochMs > stockSnapshotAtEpochMs
            }
            else -> false
        }

        // Only positive reserved quantities reduce the projected stock.
        if (eligible) total.add((reservation.productQuantities[productId] ?: BigDecimal.ZERO).max(BigDecimal.ZERO)) else total
    }

    // The result is clamped at zero, so a server quantity of 5 with 8 reserved gives 0, not -3.
    return serverQuantity.subtract(reserved).max(BigDecimal.ZERO)
}

private val RESERVED_LOCAL_STATES = setOf(
    "PENDING",
    "SYNCING",
    "FAILED",
    "REQUIRES_AUTH",
    "REQUIRES_REVIEW",
    "CONFLICT",
    "REJECTED"
)
