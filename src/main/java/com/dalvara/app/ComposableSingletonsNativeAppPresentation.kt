/*
 * Holds the app's fixed Compose slot contents as values in one singleton. These include labels,
 * icons, list headers and card bodies. Each member is a composable lambda built once, so screens
 * pass the same instance into slot parameters on every recomposition. Each lambda's receiver type
 * matches the slot it fills: no receiver for titles, field labels and icons, RowScope for button
 * content, LazyItemScope for lazy-list items, ColumnScope for card content, and
 * AnimatedContentScope for the animated section title. No member captures outside variables. Every
 * text is a literal string except in sectionTitle, which reads the label of the section it is
 * given.
 */
package com.dalvara.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvara.app.ui.navigation.MobileSection

/**
 * Members are initialized together when the object is first accessed, and they are then shared by
 * every caller in the module.
 */
internal object ComposableSingletonsNativeAppPresentation {
    internal val drawerSignOutLabel: @Composable () -> Unit = {
        Text(text = "تسجيل الخروج")
    }

    /**
     * contentDescription is null, so accessibility services get no text from this icon itself.
     */
    internal val drawerSignOutIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
    }

    /**
     * Unlike drawerSignOutIcon, this icon carries its own content description.
     */
    internal val openDrawerIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Menu, contentDescription = "فتح قائمة الأقسام")
    }

    /**
     * The description text is fixed here, so it stays the same wherever this icon is placed.
     */
    internal val refreshAndSyncIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "تحديث ومزامنة")
    }

    /**
     * The AnimatedContentScope receiver lets this lambda be passed as AnimatedContent's content,
     * which invokes it with each target MobileSection. The receiver itself is unused, and only
     * section.label is shown, in bold titleLarge.
     */
    internal val sectionTitle: @Composable AnimatedContentScope.(MobileSection) -> Unit = { section ->
        Text(
            text = section.label,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * Same icon and description as detailsBackIcon, but a separate value, so editing one leaves
     * the other unchanged.
     */
    internal val invoiceEditorBackIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع")
    }

    /**
     * There is no Spacer between the 18dp icon and the label here, unlike syncNowButtonContent.
     */
    internal val newProductButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "إضافة صنف", modifier = Modifier.size(18.dp))
        Text(text = "صنف جديد")
    }

    internal val searchFieldLabel: @Composable () -> Unit = {
        Text(text = "بحث")
    }

    internal val detailsBackIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع")
    }

    /**
     * retryLabel, listRetryLabel and invoiceOptionsRetryLabel show this same text; each is its own
     * value.
     */
    internal val detailsRetryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    internal val backToListLabel: @Composable RowScope.() -> Unit = {
        Text(text = "العودة للقائمة")
    }

    internal val editRecordLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تعديل البيانات")
    }

    internal val invoicePreviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "معاينة الفاتورة")
    }

    internal val reloadCashboxesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة تحميل صناديق القبض")
    }

    internal val openingBalanceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تسجيل دين سابق")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    internal val signOutKeepingOperationsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تسجيل الخروج مع إبقائها")
    }

    internal val signOutCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }

    internal val unresolvedOperationsTitle: @Composable () -> Unit = {
        Text(text = "عمليات لم تُحسم بعد")
    }

    internal val unresolvedOperationsText: @Composable () -> Unit = {
        Text(text = "ستبقى العمليات المشفرة على هذا الجهاز ولن تُرسل بحساب آخر. سجّل الدخول بالحساب نفسه للمتابعة.")
    }

    internal val listRetryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    /**
     * The Column adds 4dp between its two texts and pads the whole header with 8dp above and 4dp
     * below. With default line heights, that adds 8 + 4 + 4 = 16dp of fixed space.
     */
    internal val moreScreenHeader: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "مساحة عملك",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            // The color comes from MaterialTheme.colorScheme, so it follows whichever color scheme
            // the theme supplies.
            Text(
                text = "الأقسام المتاحة وفق الشركة وصلاحيات حسابك",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * The ColumnScope receiver is not used directly; the lambda nests its own Column. The order
     * fillMaxWidth then padding matters: padding is applied inside the full width, so on a
     * 360dp-wide card the text gets 360 - 2 × 18 = 324dp.
     */
    internal val mobileSettingsCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "تخصيص تطبيق الهاتف",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // No color is passed, so Text falls back to the style's color or the ambient content
            // color of the enclosing card.
            Text(
                text = "اختر الأقسام والاختصارات التي تظهر لموظفي شركتك على Android",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * Delegates to EmptyMessage with a literal string and adds no modifier or spacing of its own.
     */
    internal val noMoreSectionsMessage: @Composable LazyItemScope.() -> Unit = {
        EmptyMessage("لا توجد أقسام إضافية متاحة لهذا الحساب")
    }

    internal val settingsBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "رجوع")
    }

    /**
     * Uses SemiBold titleMedium and, unlike homeShortcutsHeader and dashboardCardsHeader, has no
     * top padding.
     */
    internal val visibleSectionsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "الأقسام الظاهرة وترتيبها",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Each arrow button has only a single-character text as content, with no icon or description.
     */
    internal val moveUpLabel: @Composable RowScope.() -> Unit = {
        Text(text = "↑")
    }

    internal val moveDownLabel: @Composable RowScope.() -> Unit = {
        Text(text = "↓")
    }

    /**
     * The 8dp top padding separates this header from the items above it. visibleSectionsHeader has no
     * such padding.
     */
    internal val homeShortcutsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "اختصارات الصفحة الرئيسية",
            modifier = Modifier.padding(top = 8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Styled the same as homeShortcutsHeader, including the 8dp top padding, so the two sections
     * line up when shown in sequence.
     */
    internal val dashboardCardsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "بطاقات لوحة التحكم",
            modifier = Modifier.padding(top = 8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val roastOrderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "أمر تحميص")
    }

    internal val newBlendLabel: @Composable RowScope.() -> Unit = {
        Text(text = "خلطة جديدة")
    }

    /**
     * In a Row, the 8dp Spacer adds horizontal space, so the content is 18 + 8 + text width wide.
     * The Spacer's 8dp height is below the icon's 18dp, so it does not raise the row height.
     */
    internal val syncNowButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.size(8.dp))
        Text(text = "مزامنة الآن")
    }

    internal val retryApprovedInvoiceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تحقق من الاعتماد وأعد المحاولة بنفس الفاتورة")
    }

    /**
     * The text ends in a single ellipsis character, not three dots.
     */
    internal val archiveConflictLabel: @Composable RowScope.() -> Unit = {
        Text(text = "أرشفة العملية محليًا…")
    }

    internal val confirmArchiveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "أرشفة مع الاحتفاظ بالبيانات")
    }

    internal val archiveCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }

    internal val archiveDialogTitle: @Composable () -> Unit = {
        Text(text = "أرشفة العملية المتعارضة؟")
    }

    /**
     * The whole paragraph is one literal, so line breaking is left to Text and the width of the
     * dialog.
     */
    internal val archiveDialogText: @Composable () -> Unit = {
        Text(text = "لن تُرسل العملية مرة أخرى، ولن نغيّر بيانات الخادم. سنحتفظ بتفاصيلها محليًا بحالة «أُرشفت» لتبقى قابلة للمراجعة.")
    }

    internal val partyDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }

    internal val partyNameLabel: @Composable () -> Unit = {
        Text(text = "الاسم")
    }

    /**
     * The optional marker is part of the literal label; nothing here checks or enforces it.
     */
    internal val partyPhoneLabel: @Composable () -> Unit = {
        Text(text = "الهاتف (اختياري)")
    }

    internal val recordFormCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }

    internal val newProductTitle: @Composable () -> Unit = {
        Text(text = "صنف جديد")
    }

    /**
     * The asterisk is part of the label text; no separate marker is drawn, and no validation
     * happens in this lambda.
     */
    internal val productNameLabel: @Composable () -> Unit = {
        Text(text = "الاسم الأساسي *")
    }

    internal val productArabicNameLabel: @Composable () -> Unit = {
        Text(text = "الاسم بالعربية")
    }

    internal val productCodeLabel: @Composable () -> Unit = {
        Text(text = "رمز الصنف")
    }

    internal val productUnitLabel: @Composable () -> Unit = {
        Text(text = "الوحدة")
    }

    /**
     * salePriceLabel and purchasePriceLabel only render text. Parsing or formatting of prices is
     * done by the field that hosts them.
     */
    internal val salePriceLabel: @Composable () -> Unit = {
        Text(text = "سعر البيع")
    }

    internal val purchasePriceLabel: @Composable () -> Unit = {
        Text(text = "سعر الشراء")
    }

    internal val minStockLabel: @Composable () -> Unit = {
        Text(text = "حد التنبيه للمخزون")
    }

    /**
     * RowScope receiver ties this lambda to a Row-based content slot, such as a button's content.
     */
    internal val pickerChangeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تغيير")
    }

    internal val reloadWarehousesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة تحميل المستودعات")
    }

    internal val invoiceOptionsRetryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }
}
