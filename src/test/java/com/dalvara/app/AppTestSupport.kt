/*
 * Gives the app's Compose tests shared sign-in credentials, a rule that readies the host and
 * server before each test, and helpers that wait for text, type into labeled fields, click, and
 * pick from option lists. signInToHome chains sign-in, PIN entry and confirmation, so tests begin
 * at the home shell.
 */
package com.dalvara.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dalvara.stubs.StubServer
import com.dalvara.stubs.host.HostStandIns
import org.junit.rules.ExternalResource

/**
 * Credentials for the ordinary user and the owner accounts. PIN is the four-digit code set and
 * confirmed during signInToHome.
 */
const val USER_EMAIL = "user@sample-erp.example"
const val USER_PASSWORD = "User-Pass-2024"
const val OWNER_EMAIL = "owner@sample-erp.example"
const val OWNER_PASSWORD = "Owner-Pass-2024"
const val PIN = "2468"

/** Installs the host stand-ins and starts the replacement server from its seed before the app starts. */
class HostRule : ExternalResource() {
    override fun before() {
        HostStandIns.install()
        StubServer.start()
        StubServer.reset()
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) {
    // The match is by substring, so the text only has to appear inside some node. waitUntil throws
    // once timeoutMs passes.
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Types into the text field whose label is [label]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.typeInto(label: String, text: String) {
    onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)
}

fun ComposeTestRule.signIn(email: String, password: String) {
    waitForText("تسجيل الدخول")
    typeInto("البريد الإلكتروني", email)
    typeInto("كلمة المرور", password)
    onNodeWithText("دخول").performClick()
}

/** Signs in, sets the PIN and waits for the home shell. */
fun ComposeTestRule.signInToHome(email: String = USER_EMAIL, password: String = USER_PASSWORD) {
    signIn(email, password)
    waitForText("التالي")
    typeInto("الرمز (4 أرقام)", PIN)
    onNodeWithText("التالي").performClick()
    typeInto("تأكيد الرمز", PIN)
    onNodeWithText("تأكيد وتفعيل").performClick()
    waitForText("متابعة إلى التطبيق")
    onNodeWithText("متابعة إلى التطبيق").performClick()
    waitForText("المزيد")
}

/** Waits for the [index]-th node with [text], scrolls to it where it can, and clicks it. */
fun ComposeTestRule.click(text: String, index: Int = 0) {
    waitForText(text)
    // Scrolling is tried but its failure is ignored, since a node outside a scrolling container
    // cannot be scrolled to.
    onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
}

/** Opens the [index]-th picker ("تغيير") once it has options, and chooses [option]. */
fun ComposeTestRule.pick(index: Int, option: String) {
    waitUntil(20_000) {
        // Waits until the index-th button exists and lacks the Disabled property. A node that does
        // not exist yet keeps the wait going.
        onAllNodesWithText("تغيير").fetchSemanticsNodes().getOrNull(index)?.config?.contains(SemanticsProperties.Disabled) == false
    }
    click("تغيير", index)
    waitForText(option)
    // Clicks the last matching node rather than the first, since the option text can match more
    // than one node.
    onAllNodesWithText(option).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
}
