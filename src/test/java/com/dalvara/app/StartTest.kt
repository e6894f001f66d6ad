/*
 * Robolectric UI tests that launch MainActivity and walk through signing in, setting and
 * re-entering the PIN, the user's tabs and drawer, sign-out, and a rejected password. Each test
 * launches the activity itself inside `use`, so it is closed at the end, and then drives it
 * through the shared compose helpers.
 */
package com.dalvara.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes the host rule the outer one, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val host = HostRule()

    /**
     * An empty compose rule sets no content of its own; it finds the nodes of whatever activity
     * the test launches.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun signInSetsThePinAndShowsTheUsersSectionsThenSignOutReturnsToSignIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            listOf("الرئيسية", "المبيعات", "التخزين", "العملاء", "المزيد").forEach {
                // The label is passed as the assertion message, so a failure names the tab that is
                // missing.
                assertTrue(it, compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty())
            }
            compose.onNodeWithContentDescription("فتح قائمة الأقسام").performClick()
            compose.waitForText("التوزيع ومخزون المركبة")
            // The drawer is known to be open because a known entry has appeared, so an empty
            // result here means this user has no suppliers section, not that the drawer was still
            // closed.
            assertTrue(compose.onAllNodesWithText("الموردون").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("تسجيل الخروج").performScrollTo().performClick()
            compose.waitForText("البريد الإلكتروني")
        }
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndAnEmptyOneDoesNothing() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // With an empty password, waitForIdle lets any submission settle before the check that
            // no "incorrect" message appeared.
            compose.signIn(USER_EMAIL, "")
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("غير صحيحة", substring = true).fetchSemanticsNodes().isEmpty())
            compose.typeInto("كلمة المرور", "wrong")
            compose.onNodeWithText("دخول").performClick()
            compose.waitForText("البريد الإلكتروني أو كلمة المرور غير صحيحة")
        }
    }

    @Test
    fun theNextStartRestoresTheSessionBehindThePin() {
        // The first launch signs in and sets the PIN, then closes, so the second launch must
        // restore the session from storage.
        ActivityScenario.launch(MainActivity::class.java).use { compose.signInToHome() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("فتح التطبيق")
            // No email field means the session was restored rather than sent back to sign-in.
            assertEquals(0, compose.onAllNodesWithText("البريد الإلكتروني").fetchSemanticsNodes().size)
            // "1111" is rejected first, so the test proves that only the chosen PIN opens the app.
            compose.typeInto("الرمز (4 أرقام)", "1111")
            compose.waitForText("رمز غير صحيح")
            compose.typeInto("الرمز (4 أرقام)", PIN)
            compose.waitForText("المزيد")
        }
    }
}
