/*
 * Tests parsing a resolved mobile workspace from JSON and applying it to a session. Applying it
 * replaces the branch, section order, primary action, version, warehouse scope, permissions and
 * owner flag, and it refuses a workspace that belongs to another company or user.
 */
package com.dalvara.app.data.repository

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileWorkspaceResolverTest {
    /**
     * Base session for tenant t1, user u1 and branch b0, with no permissions.
     */
    private val session = NativeSession("t1", "u1", "b0", "User", "user@sample-erp.example", "user", "retail", emptySet(), emptyMap())

    /**
     * Builds the response JSON; a null scope leaves out "accessScope" entirely.
     */
    private fun workspace(companyId: String = "t1", userId: String = "u1", scope: String? = """{"branchId":"b1","accessibleWarehouseIds":["w1",""]}""") =
        parseResolvedMobileWorkspace(JSONObject("""
            {"company":{"id":"$companyId","companyName":"Co"},"user":{"id":"$userId","isOwner":true},
             "workspace":{"sections":["products","sales"],"primaryAction":"sale","configurationVersion":3},
             "permissions":{"sales":["add","view"],"pos":{"view":true,"edit":false},"x":5},
             "entitledModules":["sales"]${scope?.let { ""","accessScope":$it""" } ?: ""}}
        """))

    @Test
    fun workspaceOfTheSignedInAccountIsApplied() {
        val resolved = session.withResolvedMobileWorkspace(workspace())
        assertEquals("b1", resolved.branchId)
        assertEquals(listOf("products", "sales"), resolved.mobileWorkspaceSectionOrder)
        assertEquals("sale", resolved.mobilePrimaryAction)
        assertEquals(3, resolved.mobileWorkspaceVersion)
        assertTrue(resolved.mobileWorkspaceScopeResolved)
        // The blank warehouse id is dropped, leaving only w1.
        assertEquals(setOf("w1"), resolved.mobileWorkspaceAccessibleWarehouseIds)
        // An array of permissions becomes a set, an object keeps the keys whose value is true, and
        // a non-collection value such as 5 gives an empty set.
        assertEquals(mapOf("sales" to setOf("add", "view"), "pos" to setOf("view"), "x" to emptySet<String>()), resolved.permissions)
        assertTrue(resolved.isCompanyOwner)

        val unscoped = session.withResolvedMobileWorkspace(workspace(scope = null))
        // Without an access scope the session keeps its own branch, the scope counts as
        // unresolved, and no warehouses are allowed.
        assertEquals("b0", unscoped.branchId)
        assertFalse(unscoped.mobileWorkspaceScopeResolved)
        assertTrue(unscoped.mobileWorkspaceAccessibleWarehouseIds.isEmpty())
    }

    @Test
    fun workspaceOfAnotherAccountIsRefused() {
        // A company id or user id that differs from the session's throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { session.withResolvedMobileWorkspace(workspace(companyId = "t2")) }
        assertThrows(IllegalArgumentException::class.java) { session.withResolvedMobileWorkspace(workspace(userId = "u2")) }
    }
}
