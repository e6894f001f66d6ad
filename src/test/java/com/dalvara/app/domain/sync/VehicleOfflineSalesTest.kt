/*
 * Tests projectedVehicleStock, which lowers a vehicle's last known stock by sales reserved against
 * it. Also tests mayQueueVehicleSale, which allows a queued vehicle sale only with a resolved
 * vehicle in scope plus the required modules and permissions.
 */
package com.dalvara.app.domain.sync

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleOfflineSalesTest {
    private fun reservation(warehouse: String, quantity: String, status: String, at: Long) =
        VehicleSaleReservation(warehouse, mapOf("p1" to BigDecimal(quantity)), status, at)

    @Test
    fun projectionSubtractsLocalAndNewerSyncedSalesOfThatVehicle() {
        val reservations = listOf(
            reservation("v1", "3", "PENDING", 50),
            reservation("v1", "4", "SYNCED", 150),
            reservation("v1", "5", "SYNCED", 50),
            reservation("v1", "6", "DISCARDED", 150),
            reservation("v2", "7", "PENDING", 150),
            reservation("v1", "-2", "PENDING", 150),
        )
        // Stock 10 known at time 100 gives 10 − 3 (pending) − 4 (synced at 150) = 3. The sale
        // synced at 50 is already in the snapshot, and the discarded, other-vehicle and negative
        // reservations change nothing.
        assertEquals(BigDecimal("3"), projectedVehicleStock(BigDecimal("10"), 100, "v1", "p1", reservations))
        // 5 − 7 would be −2, so the projection is held at zero.
        assertEquals(BigDecimal.ZERO, projectedVehicleStock(BigDecimal("5"), 100, "v1", "p1", reservations))
        // No reservation names p2, so its stock is unchanged.
        assertEquals(BigDecimal("10"), projectedVehicleStock(BigDecimal("10"), 100, "v1", "p2", reservations))
    }

    @Test
    fun vehicleSaleNeedsScopeVehicleModulesAndPermissions() {
        val now = 1_000_000L
        val auth = AuthorizationSnapshot(
            "t1", "u1", now, setOf("distribution", "pos"),
            mapOf("sales" to setOf("add"), "pos" to setOf("view")),
        )
        // Each case changes one input from a baseline that passes.
        fun may(a: AuthorizationSnapshot? = auth, warehouses: Set<String> = setOf("v1"), vehicle: Boolean = true, resolved: Boolean = true) =
            mayQueueVehicleSale(a, "t1", "u1", "v1", resolved, warehouses, vehicle, now)
        assertTrue(may())
        assertFalse(may(resolved = false))
        assertFalse(may(warehouses = setOf("v2")))
        assertFalse(may(vehicle = false))
        // Losing the distribution module, the sales add permission or the pos view permission
        // refuses the sale.
        assertFalse(may(auth.copy(enabledModules = setOf("pos"))))
        assertFalse(may(auth.copy(permissions = mapOf("sales" to setOf("add")))))
        assertFalse(may(auth.copy(permissions = mapOf("pos" to setOf("view")))))
    }
}
