/*
 * Exercises the section lists and forms through MainActivity on Robolectric. The tests cover paged
 * product search and filters, stock for the chosen warehouse, aging report cards, customer details
 * with back navigation, new customers saved online and offline, product and supplier creation and
 * editing, and the dashboard's path to the profile. openSection reaches a section through the
 * drawer or the bottom bar. rowShown scrolls the lazy record list to prove that a row exists.
 */
package com.dalvara.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.dalvara.stubs.StubServer
import com.dalvara.stubs.host.HostStandIns
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionsTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** The drawer's item (in its scrolling column) or the bottom tab (in none) of [label]. */
    private fun openSection(label: String, drawer: Boolean = true) {
        if (drawer) compose.onNodeWithContentDescription("فتح قائمة الأقسام").performClick()
        // Drawer items sit inside a scrolling container while bottom tabs do not, so the
        // scroll-ancestor test tells apart two nodes with the same label. filterToOne fails unless
        // exactly one node remains.
        val inScroll = hasAnyAncestor(hasScrollAction())
        val item = compose.onAllNodesWithText(label).filterToOne(if (drawer) inScroll else !inScroll)
        (if (drawer) item.performScrollTo() else item).performClick()
        compose.waitForIdle()
    }

    /** Waits until the record list holds a row with [text], scrolling to it (rows off the small screen are not composed). */
    private fun waitForRow(text: String) = compose.waitUntil(20_000) { rowShown(text) }

    private fun rowShown(text: String) = runCatching {
        // Finds the list as the node that scrolls to an index along a vertical axis, then scrolls
        // it to a row containing the text. Any failure, whether there is no such row or no list,
        // gives false.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    /**
     * Only composed nodes are counted, so text in a row scrolled off a lazy list also reads as
     * absent.
     */
    private fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun waitGone(text: String) = compose.waitUntil(20_000) { absent(text) }

    @Test
    fun productsAreSearchedFilteredAndPagedOnAsTheListEnds() {
        // Capping pages at one record forces each further match to load as a new page once the
        // list end is reached.
        StubServer.capPageSize(1)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            openSection("المنتجات")
            waitForRow("أكواب ورقية")
            compose.typeInto("بحث", "بن برازيلي")
            // One record a page: the older match only comes with the next page.
            waitForRow("بن برازيلي أخضر")
            waitForRow("بن برازيلي محمص")
            // The search leaves out the row that does not match.
            assertFalse(rowShown("أكواب ورقية"))
            // Tapping the filter keeps one of the two search matches and removes the other.
            compose.onNodeWithText("خام").performClick()
            waitGone("بن برازيلي محمص")
            waitForRow("بن برازيلي أخضر")
        }
    }

    @Test
    fun theStockSectionListsTheChosenWarehouseAndTheReportsShowTheirFiguresInTheirCards() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            openSection("التخزين والمستودعات")
            // The default warehouse lists stock 1005. After picking the other warehouse, the same
            // list shows 5 and no longer 1005.
            waitForRow("المخزون: 1005")
            compose.pick(0, "سيارة توزيع · سيارة التوزيع 1")
            waitForRow("المخزون: 5")
            assertFalse(rowShown("المخزون: 1005"))

            // Sales is a bottom tab, so it is opened with drawer = false.
            openSection("المبيعات", drawer = false)
            compose.onNodeWithText("فاتورة بيع جديدة").performClick()
            compose.pick(1, "مقهى الشام")
            compose.pick(3, "أكواب ورقية")
            compose.onNodeWithText("حفظ الفاتورة").performScrollTo().performClick()
            waitForRow("فاتورة 0001")
            openSection("التقارير والذمم")
            // The 1.50 sale shows in the customer aging card under the not-yet-due bucket and in
            // the USD total.
            compose.waitForText("مقهى الشام: 1.50 USD (غير مستحقة: 1.50)")
            compose.waitForText("الإجمالي: 1.50 USD")
            // The supplier card shows the empty-state line that agingReportLines gives for a
            // report with no rows. Report cards are not clickable, so the tap must raise neither
            // error message checked next.
            compose.onNodeWithText("ذمم الموردين حسب العمر").performClick()
            compose.waitForText("لا توجد ذمم مفتوحة")
            assertTrue(absent("تعذر إكمال العملية. أعد المحاولة.") && absent("تعذر فتح التفاصيل"))
        }
    }

    @Test
    fun aCustomerOpensWithItsDetailsAndBackReturnsToTheList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            openSection("العملاء", drawer = false)
            waitForRow("الرصيد: 150.00 USD")
            compose.onNodeWithText("مقهى الشام", substring = true).performClick()
            compose.waitForText("0944000222")
            // The search field is gone once the details view replaces the list.
            assertTrue(absent("بحث"))
            compose.onNodeWithContentDescription("رجوع").performClick()
            waitForRow("موزع الأمل")
        }
    }

    @Test
    fun aNewCustomerNeedsANameIsSavedOnlineAndQueuedAsADraftOffline() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            openSection("العملاء", drawer = false)
            waitForRow("مقهى الشام")
            compose.onNodeWithText("عميل جديد").performClick()
            compose.onNodeWithText("حفظ").performClick()
            // Saving with an empty name keeps the form open and shows a name-required message.
            compose.waitForText("الاسم مطلوب")
            compose.typeInto("الاسم", "مقهى الياسمين")
            compose.onNodeWithText("حفظ").performClick()
            // The form has closed once its save button is gone.
            waitGone("حفظ")
            waitForRow("مقهى الياسمين")

            // Offline, the new customer still closes the form and joins the list, and the sync
            // screen then shows it as pending.
            HostStandIns.setOnline(false)
            compose.onNodeWithText("عميل جديد").performClick()
            compose.typeInto("الاسم", "بقالة الريف")
            compose.onNodeWithText("حفظ").performClick()
            waitGone("حفظ")
            waitForRow("بقالة الريف")
            openSection("المزامنة")
            compose.waitForText("بقالة الريف")
            compose.waitForText("بانتظار المزامنة")
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aNewProductIsSavedAndItsDataEdited() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            openSection("المنتجات")
            waitForRow("أكواب ورقية")
            compose.onNodeWithText("صنف جديد").performClick()
            compose.waitForText("صنف جديد")
            compose.typeInto("الاسم الأساسي", "بن كولومبي")
            compose.typeInto("رمز الصنف", "GRN-BR")
            compose.typeInto("سعر البيع", "12")
            compose.onNodeWithText("حفظ").performClick()
            // A code already used: the open form shows the server's message.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("رمز الصنف مستخدم لصنف آخر") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction() and hasText("رمز الصنف", substring = true)).performTextReplacement("COL-1")
            compose.onNodeWithText("حفظ").performClick()
            // The form has closed once the code label disappears.
            waitGone("رمز الصنف")
            waitForRow("بن كولومبي")
            compose.onNodeWithText("بن كولومبي", substring = true).performClick()
            compose.waitForText("COL-1")
            compose.onNodeWithText("تعديل البيانات").performScrollTo().performClick()
            // Replacing the text overwrites the stored price of 12, so the details later show
            // 15.5.
            compose.onNode(hasSetTextAction() and hasText("سعر البيع", substring = true)).performTextReplacement("15.5")
            compose.onNodeWithText("حفظ").performClick()
            waitGone("حفظ")
            compose.waitForText("15.5")
        }
    }

    @Test
    fun aSupplierEditedFromItsDetailsReachesTheServerAndTheList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            openSection("الموردون")
            waitForRow("مطبعة التغليف الحديث")
            compose.onNodeWithText("مطبعة التغليف الحديث", substring = true).performClick()
            compose.waitForText("0113330002")
            compose.onNodeWithText("تعديل البيانات").performScrollTo().performClick()
            compose.onNode(hasSetTextAction() and hasText("الاسم", substring = true)).performTextReplacement("مطبعة الشرق")
            compose.onNode(hasSetTextAction() and hasText("الهاتف", substring = true)).performTextReplacement("0113339999")
            compose.onNodeWithText("حفظ").performClick()
            waitGone("حفظ")
            // The details show the new phone once the server has saved it, and the renamed
            // supplier appears in the list after going back.
            compose.waitForText("0113339999")
            compose.onNodeWithContentDescription("رجوع").performClick()
            waitForRow("مطبعة الشرق")
        }
    }

    @Test
    fun theDashboardShowsItsShortcutsAndCardsAndMoreLeadsToTheProfile() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            // Home shows the new-sale shortcut and a receivables card without any section being
            // opened.
            compose.waitForText("فاتورة بيع جديدة")
            compose.waitForText("الذمم المدينة")
            openSection("المزيد", drawer = false)
            compose.waitForText("تخصيص تطبيق الهاتف")
            compose.onNodeWithText("الحساب والسياق").performScrollTo().performClick()
            // The account page shows the owner's email and the company name.
            compose.waitForText(OWNER_EMAIL)
            compose.waitForText("محمصة الدلال")
        }
    }
}
