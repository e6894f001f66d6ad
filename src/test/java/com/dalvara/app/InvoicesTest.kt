package com.dalvara.app

import androidx.compose.ui.test.assertIsNotEnabled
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InvoicesTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun click(text: String, index: Int = 0) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Opens the [index]-th picker of the editor ("تغيير") and chooses [option]. */
    private fun pick(index: Int, option: String) {
        click("تغيير", index)
        compose.waitForText(option)
        compose.onAllNodesWithText(option).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    private fun type(label: String, text: String, index: Int = 0) {
        compose.onAllNodesWithText(label, substring = true)[index].performTextReplacement(text)
    }

    private fun waitForToast(text: String) = compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast().orEmpty().startsWith(text) }

    @Test
    fun aCashSaleOfTwoLinesIsConfirmedAndChangesTheListAndTheStockButNoLinesCannotBeSaved() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            click("المبيعات")
            click("فاتورة بيع جديدة")
            compose.waitForText("المستودع: سيارة")
            pick(1, "سوبر ماركت النور")
            compose.onNodeWithText("حفظ الفاتورة").performScrollTo().assertIsNotEnabled()
            pick(3, "بن برازيلي محمص")
            pick(3, "قهوة مطحونة 250 غ")
            type("الكمية", "4", 1)
            compose.waitForText("الإجمالي: 25.00 USD")
            click("نقدًا")
            pick(4, "صندوق الدولار")
            click("حفظ الفاتورة")
            waitForToast("تم استلام تأكيد الخادم للفاتورة")
            compose.waitForText("فاتورة 0001")
            compose.waitForText("الإجمالي: 25.00 USD")
            compose.waitForText("المتبقي: 0.00 USD")
            click("التخزين")
            compose.typeInto("بحث", "PKG-250")
            compose.waitForText("المخزون: 376")
        }
    }

    @Test
    fun aPurchaseOnCreditIsConfirmedThenPayingPartOfItLowersItsRemainingAmount() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            compose.onNodeWithContentDescription("فتح قائمة الأقسام").performClick()
            click("فواتير الشراء")
            click("فاتورة شراء جديدة")
            compose.waitForText("المستودع: المستودع الرئيسي")
            pick(1, "شركة البن الأخضر للاستيراد")
            pick(3, "بن برازيلي أخضر")
            type("الكمية", "10")
            compose.waitForText("الإجمالي: 55.00 USD")
            click("حفظ الفاتورة")
            waitForToast("تم استلام تأكيد الخادم للفاتورة")
            compose.waitForText("المتبقي: 55.00 USD")
            click("فاتورة 0001")
            click("تسجيل دفعة")
            compose.waitForText("المتبقي حسب الخادم: 55.00 USD")
            type("المبلغ", "20")
            click("اختر صندوقًا بعملة الفاتورة")
            click("صندوق الدولار · USD")
            click("متابعة")
            click("تأكيد الدفعة")
            compose.waitForText("35.00")
            compose.onAllNodesWithContentDescription("رجوع")[0].performClick()
            compose.waitForText("المتبقي: 35.00 USD")
        }
    }

    @Test
    fun anOpeningBalanceIsRecordedAndADebtCollectionStaysOpenUntilItsApprovalThenLowersTheDebt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            click("العملاء")
            compose.typeInto("بحث", "مقهى")
            click("مقهى الشام")
            click("تسجيل دين سابق")
            type("مبلغ الإضافة", "40")
            click("مراجعة تسجيل الدين")
            click("تسجيل لدى الخادم")
            compose.waitUntil(20_000) { compose.onAllNodesWithText("رصيد افتتاحي").fetchSemanticsNodes().isEmpty() }
            click("تحصيل دين")
            compose.waitForText("المستحق بعملة USD: 190")
            StubServer.holdWritesForApproval()
            type("مبلغ التحصيل", "60")
            click("متابعة للتحصيل")
            click("تأكيد الاستلام الفعلي")
            compose.waitForText("بانتظار موافقة الإدارة")
            StubServer.approveAll()
            click("تحقق من اعتماد الإدارة")
            compose.waitUntil(20_000) { compose.onAllNodesWithText("تحصيل مديونية عميل").fetchSemanticsNodes().isEmpty() }
            click("تحصيل دين")
            compose.waitForText("المستحق بعملة USD: 130")
        }
    }

    @Test
    fun aSaleMadeOfflineIsQueued() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            HostStandIns.setOnline(false)
            click("المبيعات")
            click("فاتورة بيع جديدة")
            compose.waitForText("المستودع: سيارة")
            pick(1, "سوبر ماركت النور")
            pick(3, "بن برازيلي محمص")
            click("حفظ الفاتورة")
            waitForToast("حُفظت الفاتورة محليًا بانتظار المزامنة")
            click("المزيد")
            click("المزامنة")
            compose.waitForText("فاتورة بيع · لا تُعد فاتورة رسمية قبل تأكيد الخادم")
            compose.waitForText("بانتظار المزامنة")
        }
    }
}
