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
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
        val inScroll = hasAnyAncestor(hasScrollAction())
        val item = compose.onAllNodesWithText(label).filterToOne(if (drawer) inScroll else !inScroll)
        (if (drawer) item.performScrollTo() else item).performClick()
        compose.waitForIdle()
    }

    /** Waits until the record list holds a row with [text], scrolling to it (rows off the small screen are not composed). */
    private fun waitForRow(text: String) = compose.waitUntil(20_000) { rowShown(text) }

    private fun rowShown(text: String) = runCatching {
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    private fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun waitGone(text: String) = compose.waitUntil(20_000) { absent(text) }

    @Test
    fun productsAreSearchedFilteredAndPagedOnAsTheListEnds() {
        StubServer.capPageSize(1)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            openSection("المنتجات")
            waitForRow("أكواب ورقية")
            compose.typeInto("بحث", "بن برازيلي")
            // One record a page: the older match only comes with the next page.
            waitForRow("بن برازيلي أخضر")
            waitForRow("بن برازيلي محمص")
            assertFalse(rowShown("أكواب ورقية"))
            compose.onNodeWithText("خام").performClick()
            waitGone("بن برازيلي محمص")
            waitForRow("بن برازيلي أخضر")
        }
    }

    @Test
    fun aCustomerOpensWithItsDetailsAndBackReturnsToTheList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            openSection("العملاء", drawer = false)
            waitForRow("مقهى الشام")
            compose.onNodeWithText("مقهى الشام", substring = true).performClick()
            compose.waitForText("0944000222")
            assertTrue(absent("بحث"))
            compose.onAllNodesWithContentDescription("رجوع")[0].performClick()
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
            compose.waitForText("الاسم مطلوب")
            compose.typeInto("الاسم", "مقهى الياسمين")
            compose.onNodeWithText("حفظ").performClick()
            waitGone("حفظ")
            waitForRow("مقهى الياسمين")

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
            compose.typeInto("رمز الصنف", "COL-1")
            compose.typeInto("سعر البيع", "12")
            compose.onNodeWithText("حفظ").performClick()
            waitGone("رمز الصنف")
            waitForRow("بن كولومبي")
            compose.onNodeWithText("بن كولومبي", substring = true).performClick()
            compose.waitForText("COL-1")
            compose.onNodeWithText("تعديل البيانات").performScrollTo().performClick()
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
            compose.waitForText("0113339999")
            compose.onAllNodesWithContentDescription("رجوع")[0].performClick()
            waitForRow("مطبعة الشرق")
        }
    }

    @Test
    fun theDashboardShowsItsShortcutsAndCardsAndMoreLeadsToTheProfile() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            compose.waitForText("فاتورة بيع جديدة")
            compose.waitForText("الذمم المدينة")
            openSection("المزيد", drawer = false)
            compose.waitForText("تخصيص تطبيق الهاتف")
            compose.onNodeWithText("الحساب والسياق").performScrollTo().performClick()
            compose.waitForText(OWNER_EMAIL)
            compose.waitForText("محمصة الدلال")
        }
    }
}
