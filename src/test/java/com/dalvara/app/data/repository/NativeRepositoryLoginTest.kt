/*
 * Calls NativeRepository.login directly against the stub server, with no UI. It checks that a
 * seeded account signs in with its permissions, warehouse scope and primary action, and that a
 * wrong password raises the server's 401 with its message.
 */
package com.dalvara.app.data.repository

import com.dalvara.stubs.StubServer
import com.dalvara.stubs.host.HostStandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeRepositoryLoginTest {
    @Before
    fun setUp() {
        HostStandIns.install()
        StubServer.start()
        StubServer.reset()
    }

    @Test
    fun signInGivesTheSeededSessionAndAWrongPasswordTheServerMessage() = runBlocking {
        val repository = NativeRepository(RuntimeEnvironment.getApplication())

        val session = repository.login("user@sample-erp.example", "User-Pass-2024")

        assertEquals("user-plain", session.userId)
        assertEquals(setOf("view", "add", "collect"), session.permissions["sales"])
        assertFalse(session.isCompanyOwner)
        // The session already carries a resolved workspace scope, limited to the van's warehouse.
        assertTrue(session.mobileWorkspaceScopeResolved)
        assertEquals(setOf("wh-van-1"), session.mobileWorkspaceAccessibleWarehouseIds)
        assertEquals("new-sale", session.mobilePrimaryAction)
        try {
            repository.login("owner@sample-erp.example", "wrong")
            fail("a wrong password signed in")
        } catch (error: ApiException) {
            assertEquals(401, error.status)
            assertEquals("البريد الإلكتروني أو كلمة المرور غير صحيحة", error.message)
        }
    }
}
