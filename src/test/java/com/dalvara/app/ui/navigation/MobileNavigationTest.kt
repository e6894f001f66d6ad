/*
 * Checks that a custom workspace section order limits canViewSection and orders the tabs from
 * primaryTabsFor. The session has view on six sections and none on suppliers.
 */
package com.dalvara.app.ui.navigation

import com.dalvara.app.data.repository.NativeSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileNavigationTest {
    private val session = NativeSession(
        tenantId = "t1",
        userId = "u1",
        branchId = null,
        name = "User",
        email = "user@sample-erp.example",
        role = "user",
        industry = "retail",
        enabledModules = emptySet(),
        permissions = listOf("dashboard", "products", "inventory", "customers", "sales", "purchases")
            .associateWith { setOf("view") },
    )

    @Test
    fun workspaceOrderHidesUnlistedSectionsAndOrdersTheTabs() {
        // Neither customers nor purchases is listed in the order. Customers is hidden, but
        // purchases stays viewable, and MORE is always viewable.
        val customized = session.copy(mobileWorkspaceSectionOrder = listOf("products", "dashboard", "invoices"))

        assertTrue(canViewSection(customized, MobileSection.PRODUCTS))
        assertTrue(canViewSection(customized, MobileSection.PURCHASES))
        assertFalse(canViewSection(customized, MobileSection.CUSTOMERS))
        assertFalse(canViewSection(session, MobileSection.SUPPLIERS))
        assertTrue(canViewSection(customized, MobileSection.MORE))
        // Products, dashboard and invoices give the inventory, home and sales tabs in that order,
        // followed by more.
        assertEquals(listOf("inventory", "home", "sales", "more"), primaryTabsFor(customized).map { it.group })
        assertEquals(listOf("home", "sales", "inventory", "parties", "more"), primaryTabsFor(session).map { it.group })
    }
}
