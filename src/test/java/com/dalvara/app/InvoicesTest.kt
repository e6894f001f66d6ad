/*
 * Runs the invoice and payment flows end to end on Robolectric through MainActivity. The tests
 * cover a cash sale with its PDF preview and stock change, a credit purchase paid in two parts
 * with one payment held for approval, an opening balance followed by a debt collection under
 * approval, and a sale queued while offline. Private helpers replace field text by index, wait for
 * text to vanish, and wait for the latest toast.
 */
package com.dalvara.app

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InvoicesTest {
    /**
     * Order 0 makes the host and server ready before the compose rule at order 1 starts.
     */
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun type(label: String, text: String, index: Int = 0) {
        // performTextReplacement overwrites any existing value instead of appending to it. index
        // picks among fields that share a label, such as the two quantity fields.
        compose.onAllNodesWithText(label, substring = true)[index].performTextReplacement(text)
    }

    private fun waitForNo(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Compose is idled on each poll so the toast is posted before it is read. Matching on the
     * start of the text lets a toast carry extra details.
     */
    private fun waitForToast(text: String) = compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast().orEmpty().startsWith(text) }

    @Test
    fun aCashSaleOfTwoLinesToANewCustomerIsConfirmedAndChangesTheListAndTheStockButNoLinesCannotBeSaved() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            compose.click("المبيعات")
            compose.click("فاتورة بيع جديدة")
            compose.waitForText("المستودع: سيارة")
            compose.typeInto("عميل جديد", "مطعم الياسمين")
            compose.click("إضافة")
            compose.waitForText("العميل: مطعم الياسمين")
            // Save stays disabled while the invoice has a customer but no lines.
            compose.onNodeWithText("حفظ الفاتورة").performScrollTo().assertIsNotEnabled()
            // Picking at index 3 twice adds the two products as separate lines, each with its own
            // quantity field.
            compose.pick(3, "بن محمص بالهيل")
            compose.pick(3, "قهوة مطحونة 250 غ")
            // 0.75 × 14.50 + 4 × 3.25 = 23.875: the app sends the unrounded total as paid.
            type("الكمية", "0.75")
            type("الكمية", "4", 1)
            compose.waitForText("الإجمالي: 23.88 USD")
            compose.click("نقدًا")
            compose.pick(4, "صندوق الدولار")
            compose.click("حفظ الفاتورة")
            waitForToast("تم استلام تأكيد الخادم للفاتورة")
            // Once the server confirms, the list shows the invoice as 0001 with nothing remaining,
            // since the cash payment covered the whole total.
            compose.waitForText("فاتورة 0001")
            compose.waitForText("مطعم الياسمين")
            compose.waitForText("الإجمالي: 23.88 USD")
            compose.waitForText("المتبقي: 0.00 USD")
            // The preview hands the exported PDF to a viewer.
            compose.click("فاتورة 0001")
            compose.click("معاينة الفاتورة")
            val app = RuntimeEnvironment.getApplication()
            // Waits for the preview to start an activity. Peeking leaves the intent queued for
            // nextStartedActivity to take.
            compose.waitUntil(20_000) { compose.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
            // The URI points under invoice_exports of the app's file provider, and its last
            // segment names the cache file read next.
            assertTrue(view.data.toString().startsWith("content://com.dalvara.app.files/invoice_exports/"))
            val pdf = File(app.cacheDir, "invoice_exports/${view.data!!.lastPathSegment}").readText(Charsets.US_ASCII)
            // Checks for a PDF header and a page tree that counts a single page.
            assertTrue(pdf.startsWith("%PDF") && "/Count 1 " in pdf)
            compose.click("التخزين")
            compose.typeInto("بحث", "PKG-250")
            compose.waitForText("المخزون: 376")
        }
    }

    @Test
    fun aPurchaseOnCreditIsConfirmedThenPayingPartOfItLowersItsRemainingAmountAlsoAfterAnApproval() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            compose.onNodeWithContentDescription("فتح قائمة الأقسام").performClick()
            compose.click("فواتير الشراء")
            compose.click("فاتورة شراء جديدة")
            compose.waitForText("المستودع: المستودع الرئيسي")
            compose.pick(1, "شركة البن الأخضر للاستيراد")
            compose.pick(3, "بن برازيلي أخضر")
            type("الكمية", "10")
            // Ten units give 55.00, which is 5.50 each.
            compose.waitForText("الإجمالي: 55.00 USD")
            compose.click("حفظ الفاتورة")
            waitForToast("تم استلام تأكيد الخادم للفاتورة")
            compose.waitForText("المتبقي: 55.00 USD")
            compose.click("فاتورة 0001")
            compose.click("تسجيل دفعة")
            compose.waitForText("المتبقي حسب الخادم: 55.00 USD")
            type("المبلغ", "20")
            compose.click("اختر صندوقًا بعملة الفاتورة")
            compose.click("صندوق الدولار · USD")
            compose.click("متابعة")
            compose.click("تأكيد الدفعة")
            // Paying 20 against 55.00 leaves 35.00.
            compose.waitForText("35.00")
            // A payment held for approval is shown as pending, its dialog still closes, and the server's answer shows once approved.
            StubServer.holdWritesForApproval()
            compose.click("تسجيل دفعة")
            compose.waitForText("المتبقي حسب الخادم: 35.00 USD")
            type("المبلغ", "5")
            compose.click("اختر صندوقًا بعملة الفاتورة")
            compose.click("صندوق الدولار · USD")
            compose.click("متابعة")
            compose.click("تأكيد الدفعة")
            // With writes held, the payment of 5 is reported as awaiting approval and does not
            // lower the balance yet.
            compose.waitForText("طلب الدفعة بانتظار موافقة الإدارة")
            compose.click("إلغاء")
            waitForNo("تسجيل دفعة · USD")
            StubServer.approveAll()
            compose.onNodeWithContentDescription("رجوع").performClick()
            // After approval and going back, the list shows 35.00 − 5 = 30.00 remaining.
            compose.waitForText("المتبقي: 30.00 USD")
        }
    }

    @Test
    fun anOpeningBalanceIsRecordedAndADebtCollectionStaysOpenUntilItsApprovalThenLowersTheDebt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
            compose.click("العملاء")
            compose.typeInto("بحث", "مقهى")
            compose.click("مقهى الشام")
            // Records 40 as a prior debt of the customer; it is reviewed and then sent to the
            // server.
            compose.click("تسجيل دين سابق")
            type("مبلغ الإضافة", "40")
            compose.click("مراجعة تسجيل الدين")
            compose.click("تسجيل لدى الخادم")
            waitForNo("رصيد افتتاحي")
            compose.click("تحصيل دين")
            // The amount due is read before collecting, so the later 130 reflects exactly the 60
            // collected: 190 − 60 = 130.
            compose.waitForText("المستحق بعملة USD: 190")
            StubServer.holdWritesForApproval()
            type("مبلغ التحصيل", "60")
            compose.click("متابعة للتحصيل")
            compose.click("تأكيد الاستلام الفعلي")
            // While writes are held, the collection stays open and shows that it awaits management
            // approval.
            compose.waitForText("بانتظار موافقة الإدارة")
            StubServer.approveAll()
            // After approveAll, the app learns the outcome only when asked to check the approval,
            // and that check closes the collection.
            compose.click("تحقق من اعتماد الإدارة")
            waitForNo("تحصيل مديونية عميل")
            compose.click("تحصيل دين")
            compose.waitForText("المستحق بعملة USD: 130")
        }
    }

    @Test
    fun aSaleMadeOfflineIsQueued() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signInToHome()
            compose.click("المبيعات")
            compose.click("فاتورة بيع جديدة")
            compose.pick(3, "بن برازيلي محمص")
            // A line but no customer yet.
            compose.onNodeWithText("حفظ الفاتورة").performScrollTo().assertIsNotEnabled()
            // Leaves the first form before going offline, so the offline invoice starts from a
            // fresh form.
            compose.onNodeWithContentDescription("رجوع").performScrollTo().performClick()
            // With the host offline, saving stores the invoice locally, and the toast says it
            // awaits sync.
            HostStandIns.setOnline(false)
            compose.click("فاتورة بيع جديدة")
            compose.waitForText("المستودع: سيارة")
            compose.pick(1, "سوبر ماركت النور")
            compose.pick(3, "بن برازيلي محمص")
            compose.click("حفظ الفاتورة")
            waitForToast("حُفظت الفاتورة محليًا بانتظار المزامنة")
            compose.click("المزيد")
            compose.click("المزامنة")
            // The sync screen lists the queued sale as unofficial until the server confirms it,
            // with a pending status.
            compose.waitForText("فاتورة بيع · لا تُعد فاتورة رسمية قبل تأكيد الخادم")
            compose.waitForText("بانتظار المزامنة")
        }
    }
}
