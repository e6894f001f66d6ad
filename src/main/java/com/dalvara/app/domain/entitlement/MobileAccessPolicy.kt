/*
 * Decides whether the mobile app may open a destination. Most destinations need only a view grant
 * in the permissions map, while two also check the enabled modules and the industry.
 */
package com.dalvara.app.domain.entitlement

fun canOpenMobileDestination(
    destination: MobileDestination,
    industry: String,
    enabledModules: Set<String>,
    permissions: Map<String, Set<String>>,
): Boolean {
    // A module missing from the map counts as having no grants, so the result is false rather than
    // an error; action defaults to view.
    fun can(grants: Map<String, Set<String>>, module: String, action: String = "view") =
        grants[module].orEmpty().contains(action)

    return when (destination) {
        MobileDestination.DASHBOARD -> can(permissions, "dashboard")
        MobileDestination.PRODUCTS -> can(permissions, "products")
        MobileDestination.INVENTORY -> can(permissions, "inventory") && can(permissions, "products")
        MobileDestination.INVENTORY_MOVEMENTS -> can(permissions, "inventory")
        MobileDestination.CUSTOMERS -> can(permissions, "customers")
        MobileDestination.SUPPLIERS -> can(permissions, "suppliers")
        MobileDestination.CASHBOX -> can(permissions, "finance")
        MobileDestination.DEBTS -> can(permissions, "customers")
        MobileDestination.SALES -> can(permissions, "sales")
        MobileDestination.PURCHASES -> can(permissions, "purchases")
        // Needs one of the two distribution modules, pos enabled and a pos view grant; for
        // example, enabledModules {roastery-distribution} without pos gives false.
        MobileDestination.DISTRIBUTION -> (enabledModules.contains("distribution") || enabledModules.contains("roastery-distribution")) && enabledModules.contains("pos") && can(permissions, "pos")
        MobileDestination.REPORTS -> can(permissions, "reports")
        MobileDestination.ROASTERY -> industry.equals("roastery", ignoreCase = true) && enabledModules.contains("roastery-operations") && can(permissions, "products")
        // These three open regardless of grants, modules or industry.
        MobileDestination.SYNC,
        MobileDestination.PROFILE,
        MobileDestination.MORE -> true
    }
}
