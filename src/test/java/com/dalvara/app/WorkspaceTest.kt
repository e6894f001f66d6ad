/*
 * Robolectric UI tests of the workspace: vehicle stock before and after sales, roast and blend
 * orders, and the owner's reordering and hiding of sections. Labels and their buttons are separate
 * nodes, so pick and onRow find the control on a label's row by comparing vertical centres in root
 * coordinates. node waits for a text to appear before returning it, which keeps the tests stable
 * across asynchronous loads.
 */
package com.dalvara.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dalvara.stubs.host.HostStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun openFromDrawer(label: String) {
        compose.onNodeWithContentDescription("فتح قائمة الأقسام").performClick()
        compose.waitForText(label)
        // The label can match more than one node, so the first match is scrolled into view and
        // clicked.
        compose.onAllNodesWithText(label)[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Opens the picker labelled [label] (its "تغيير" button on the same row) and picks [option]. */
    private fun pick(label: String, option: String) {
        // The vertical centre of the label, measured after scrolling it into view, identifies its
        // row.
        val y = compose.onAllNodesWithText("$label:", substring = true)[0].performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodesWithText("تغيير")
        // nearest is recomputed on each call because the layout can change while waiting; for
        // example, with the label at y = 400 and buttons at 380 and 520, the button at 380 wins.
        fun nearest() = buttons.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }
        // Waits until the row's button is enabled, that is, has no Disabled property.
        compose.waitUntil(20_000) { SemanticsProperties.Disabled !in nearest().value.config }
        buttons[nearest().index].performClick()
        node(option)
        // The last node with the option's text is clicked, not the first.
        compose.onAllNodesWithText(option).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    /** The first node whose text is exactly [text], once it is there. */
    private fun node(text: String): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text)[0]
    }

    @Test
    fun theVehiclePointShowsItsStockAndAVehicleSaleLowersIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            openFromDrawer("التوزيع ومخزون المركبة")
            node("سيارة التوزيع 1").performClick()
            // The vehicle starts at 15 kg; one online sale of one unit brings it to 14 kg, and a
            // further sale queued offline brings the projected figure to 13 kg.
            compose.waitForText("15 kg")
            compose.onNodeWithText("بيع من المركبة").performClick()
            compose.waitForText("فاتورة بيع جديدة")
            pick("العميل", "سوبر ماركت النور")
            pick("إضافة صنف", "بن محمص بالهيل")
            compose.onNodeWithText("حفظ الفاتورة").performScrollTo().performClick()
            node("سيارة التوزيع 1").performClick()
            compose.waitForText("14 kg")
            // Offline, a sale queued from the vehicle's warehouse is taken off the projected stock.
            HostStandIns.setOnline(false)
            node("الرئيسية").performClick()
            node("فاتورة بيع جديدة").performClick()
            pick("العميل", "سوبر ماركت النور")
            pick("إضافة صنف", "بن محمص بالهيل")
            compose.onNodeWithText("حفظ الفاتورة").performScrollTo().performClick()
            openFromDrawer("التوزيع ومخزون المركبة")
            node("سيارة التوزيع 1").performClick()
            compose.waitForText("13 kg")
            compose.waitForText("تقديري بعد المسودات")
        }
    }

    @Test
    fun aRoastOrderAndABlendAreSubmittedAndListed() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            openFromDrawer("عمليات المحمصة")
            node("أمر تحميص").performClick()
            pick("المستودع", "المستودع الرئيسي")
            pick("الصنف الخام", "بن برازيلي أخضر")
            compose.typeInto("الكمية", "10")
            pick("الناتج", "بن برازيلي محمص")
            compose.typeInto("كمية الناتج", "8")
            compose.onNodeWithText("اعتماد").performClick()
            // The first roast order and the first blend are numbered ROAST-000001 and MIX-000001.
            compose.waitForText("ROAST-000001")
            node("خلطة جديدة").performClick()
            pick("المستودع", "المستودع الرئيسي")
            pick("المكوّن 1", "بن برازيلي محمص")
            // The blend form has one quantity field per component, taken by index in the order
            // they appear.
            compose.onAllNodesWithText("الكمية")[0].performTextInput("5")
            pick("المكوّن 2", "هيل")
            compose.onAllNodesWithText("الكمية")[1].performTextInput("1")
            pick("الناتج", "بن محمص بالهيل")
            compose.onNodeWithText("اعتماد").performClick()
            compose.waitForText("MIX-000001")
        }
    }

    /** Clicks the node matching [matcher] on the row of the text [label]. */
    private fun onRow(label: String, matcher: SemanticsMatcher) {
        // The label node is the one without a click action, so a button carrying the same text is
        // not taken as the row's anchor.
        val y = compose.onAllNodes(hasText(label) and !hasClickAction())[0].fetchSemanticsNode().boundsInRoot.center.y
        val nodes = compose.onAllNodes(matcher)
        nodes[nodes.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index].performClick()
    }

    /**
     * Tabs are the children of the selectable group, sorted by their left edge, each one's text
     * parts joined into a single string.
     */
    private fun tabs(): List<String> = compose.onAllNodes(hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.SelectableGroup)))
        .fetchSemanticsNodes().sortedBy { it.boundsInRoot.left }.map { it.config[SemanticsProperties.Text].joinToString { t -> t.text } }

    @Test
    fun theOwnerHidesOneSectionAndSwapsTwoThenTheDrawerAndTabsFollow() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            assertEquals(listOf("الرئيسية", "المبيعات", "التخزين", "العملاء", "المزيد"), tabs())
            node("المزيد").performClick()
            node("تخصيص تطبيق الهاتف").performClick()
            // Ticking the purchases row's checkbox hides that section; the "↑" on the sales row
            // moves it above Home, as the tab order after saving shows.
            onRow("المشتريات", SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))
            onRow("المبيعات", hasText("↑"))
            // Scrolls the scrollable list until the save button is composed; it may not exist yet,
            // so performScrollTo alone could not reach it.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("حفظ الإعدادات"))
            compose.onNodeWithText("حفظ الإعدادات").performClick()
            compose.waitForText("مساحة عملك")
            assertEquals(listOf("المبيعات", "الرئيسية", "التخزين", "العملاء", "المزيد"), tabs())
            compose.onNodeWithContentDescription("فتح قائمة الأقسام").performClick()
            compose.waitForText("فواتير البيع")
            // The hidden purchases section no longer puts its invoices in the drawer.
            assertTrue(compose.onAllNodesWithText("فواتير الشراء").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aUserWhoIsNotTheOwnerSeesNoSettings() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            node("المزيد").performClick()
            compose.waitForText("مساحة عملك")
            compose.onNodeWithContentDescription("فتح قائمة الأقسام").performClick()
            compose.waitForText("التوزيع ومخزون المركبة")
            // The drawer is confirmed open, so the missing customisation entry means a non-owner
            // never gets it.
            assertTrue(compose.onAllNodesWithText("تخصيص تطبيق الهاتف").fetchSemanticsNodes().isEmpty())
        }
    }
}
