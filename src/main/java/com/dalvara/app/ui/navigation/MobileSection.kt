/*
 * Lists every navigable section with its API entity key, permission name, label and tab group.
 * Declaration order matters because firstVisibleSection picks the first visible entry of a group.
 */
package com.dalvara.app.ui.navigation

enum class MobileSection(
    val apiEntity: String,
    val permission: String,
    val label: String,
    val group: String,
) {
    DASHBOARD("dashboard", "dashboard", "الرئيسية", "home"),
    PRODUCTS("products", "products", "المنتجات", "inventory"),
    /**
     * Shares apiEntity "products" with PRODUCTS, so both match the same saved workspace key.
     */
    INVENTORY("products", "inventory", "التخزين والمستودعات", "inventory"),
    INVENTORY_MOVEMENTS("inventory-movements", "inventory", "حركات المخزون", "inventory"),
    CUSTOMERS("customers", "customers", "العملاء", "parties"),
    SUPPLIERS("suppliers", "suppliers", "الموردون", "parties"),
    CASHBOX("cashboxes", "finance", "الصناديق النقدية", "more"),
    DEBTS("personal-debts", "customers", "ذمم الأشخاص", "more"),
    SALES("sales-invoices", "sales", "فواتير البيع", "sales"),
    PURCHASES("purchase-invoices", "purchases", "فواتير الشراء", "more"),
    DISTRIBUTION("sales-points", "pos", "التوزيع ومخزون المركبة", "inventory"),
    REPORTS("reports", "reports", "التقارير والذمم", "more"),
    ROASTERY("roastery", "products", "عمليات المحمصة", "more"),
    /**
     * These entries return from canViewSection before the workspace check, so their empty
     * apiEntity is never matched against the saved order.
     */
    MORE("", "", "المزيد", "more"),
    SYNC("", "", "المزامنة", "more"),
    PROFILE("profile", "", "الحساب والسياق", "more"),
    MOBILE_SETTINGS("", "", "تخصيص تطبيق الهاتف", "more"),
}
