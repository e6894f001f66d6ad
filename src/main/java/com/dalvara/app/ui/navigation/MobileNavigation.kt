/*
 * Decides which sections and bottom tabs a session may see, and in what order. canViewSection
 * first asks canOpenMobileDestination with the session's industry, modules and permissions, then
 * applies section-specific rules and, when a saved workspace section order exists, requires one of
 * the section's entity keys to appear in it. firstVisibleSection and the tab functions build on
 * that check, and primaryTabsFor reorders the visible tabs by where their entities sit in the
 * saved order.
 */
package com.dalvara.app.ui.navigation

import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.domain.entitlement.MobileDestination
import com.dalvara.app.domain.entitlement.canOpenMobileDestination

/**
 * Bottom tabs in default order; each group matches MobileSection.group values searched by
 * firstVisibleSection.
 */
val PRIMARY_TABS = listOf(
    PrimaryTab("home", "الرئيسية", MobileSection.DASHBOARD),
    PrimaryTab("sales", "المبيعات", MobileSection.SALES),
    PrimaryTab("inventory", "التخزين", MobileSection.INVENTORY),
    PrimaryTab("parties", "العملاء", MobileSection.CUSTOMERS),
    PrimaryTab("more", "المزيد", MobileSection.MORE),
)

fun canViewSection(session: NativeSession, section: MobileSection): Boolean {
    // The when is exhaustive over the enum, so a new MobileSection will not compile until it gets
    // a destination; MOBILE_SETTINGS reuses the MORE destination.
    val requiredDestination = when (section) {
        MobileSection.DASHBOARD -> MobileDestination.DASHBOARD
        MobileSection.PRODUCTS -> MobileDestination.PRODUCTS
        MobileSection.INVENTORY -> MobileDestination.INVENTORY
        MobileSection.INVENTORY_MOVEMENTS -> MobileDestination.INVENTORY_MOVEMENTS
        MobileSection.CUSTOMERS -> MobileDestination.CUSTOMERS
        MobileSection.SUPPLIERS -> MobileDestination.SUPPLIERS
        MobileSection.CASHBOX -> MobileDestination.CASHBOX
        MobileSection.DEBTS -> MobileDestination.DEBTS
        MobileSection.SALES -> MobileDestination.SALES
        MobileSection.PURCHASES -> MobileDestination.PURCHASES
        MobileSection.DISTRIBUTION -> MobileDestination.DISTRIBUTION
        MobileSection.REPORTS -> MobileDestination.REPORTS
        MobileSection.ROASTERY -> MobileDestination.ROASTERY
        MobileSection.MOBILE_SETTINGS -> MobileDestination.MORE
        MobileSection.SYNC -> MobileDestination.SYNC
        MobileSection.PROFILE -> MobileDestination.PROFILE
        MobileSection.MORE -> MobileDestination.MORE
    }
    if (!canOpenMobileDestination(requiredDestination, session.industry, session.enabledModules, session.permissions)) return false
    // Once the destination check passes, these three skip the ownership, warehouse and workspace
    // rules below.
    if (
        section == MobileSection.MORE ||
        section == MobileSection.SYNC ||
        section == MobileSection.PROFILE
    ) {
        return true
    }
    if (section == MobileSection.MOBILE_SETTINGS) {
        return session.isCompanyOwner
    }
    // Inventory is hidden only when the scope is resolved and lists no warehouses; an unresolved
    // scope does not hide it.
    if (
        section == MobileSection.INVENTORY &&
        session.mobileWorkspaceScopeResolved &&
        session.mobileWorkspaceAccessibleWarehouseIds.isEmpty()
    ) return false
    // A null order means no customization, so passing the checks above is enough; an empty
    // non-null list hides every section that reaches this point.
    val customizationOrder = session.mobileWorkspaceSectionOrder ?: return true
    // Some sections accept shared keys, so "invoices" in the saved order shows both SALES and
    // PURCHASES; the rest match their apiEntity, e.g. PRODUCTS needs "products".
    val workspaceEntities = when (section) {
        MobileSection.SALES -> setOf("sales", "invoices")
        MobileSection.PURCHASES -> setOf("purchases", "invoices")
        MobileSection.INVENTORY -> setOf("inventory", "products")
        MobileSection.DISTRIBUTION -> setOf("distribution")
        MobileSection.CASHBOX -> setOf("cashbox")
        MobileSection.DEBTS -> setOf("debts")
        else -> setOf(section.apiEntity)
    }
    return customizationOrder.any { entity -> entity in workspaceEntities }
}

/**
 * Same as [canViewSection], but without the saved workspace section order.
 */
fun canViewSectionIgnoringWorkspace(session: NativeSession, section: MobileSection): Boolean =
    canViewSection(session.copy(mobileWorkspaceSectionOrder = null), section)

/**
 * Declaration order of MobileSection.entries sets the priority: for "inventory" PRODUCTS is tried
 * before INVENTORY, INVENTORY_MOVEMENTS and DISTRIBUTION. Excluded sections are never returned
 * even when visible.
 */
fun firstVisibleSection(session: NativeSession, group: String): MobileSection? =
    MobileSection.entries.firstOrNull {
        it.group == group &&
            canViewSection(session, it) &&
            it !in setOf(
                MobileSection.MORE,
                MobileSection.SYNC,
                MobileSection.PROFILE,
                MobileSection.REPORTS,
                MobileSection.ROASTERY,
            )
    }

fun inventoryTabDestination(session: NativeSession): MobileSection =
    firstVisibleSection(session, "inventory") ?: MobileSection.INVENTORY

fun primaryTabsFor(session: NativeSession): List<PrimaryTab> {
    // The "more" tab falls into else and is always kept.
    val visibleTabs = PRIMARY_TABS.filter { tab ->
        when (tab.group) {
            "inventory" -> firstVisibleSection(session, "inventory") != null
            "parties" -> firstVisibleSection(session, "parties") != null
            "home" -> canViewSection(session, MobileSection.DASHBOARD)
            "sales" -> canViewSection(session, MobileSection.SALES)
            else -> true
        }
    }
    val customizationOrder = session.mobileWorkspaceSectionOrder.orEmpty()
    if (customizationOrder.isEmpty()) return visibleTabs
    // Lower index sorts earlier; a missing key gives home and sales Int.MAX_VALUE - 1 but
    // inventory, parties and more Int.MAX_VALUE. Example: order ["customers", "dashboard"] gives
    // parties 0, home 1, sales MAX-1, inventory and more MAX.
    fun priority(tab: PrimaryTab): Int = when (tab.group) {
        "home" -> customizationOrder.indexOf("dashboard").takeIf { it >= 0 } ?: Int.MAX_VALUE - 1
        "sales" -> customizationOrder.indexOf("sales").takeIf { it >= 0 }
            ?: customizationOrder.indexOf("invoices").takeIf { it >= 0 }
            ?: (Int.MAX_VALUE - 1)
        "inventory" -> minOf(
            customizationOrder.indexOf("inventory").takeIf { it >= 0 } ?: Int.MAX_VALUE,
            customizationOrder.indexOf("products").takeIf { it >= 0 } ?: Int.MAX_VALUE,
        )
        "parties" -> minOf(
            customizationOrder.indexOf("customers").takeIf { it >= 0 } ?: Int.MAX_VALUE,
            customizationOrder.indexOf("suppliers").takeIf { it >= 0 } ?: Int.MAX_VALUE,
        )
        else -> Int.MAX_VALUE
    }
    // sortedBy is stable, so tied tabs keep their PRIMARY_TABS order, e.g. inventory before more.
    return visibleTabs.sortedBy(::priority)
}
