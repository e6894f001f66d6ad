/*
 * Lists the screens gated by canOpenMobileDestination; each new value needs a branch in its
 * exhaustive when.
 */
package com.dalvara.app.domain.entitlement

enum class MobileDestination {
    DASHBOARD,
    PRODUCTS,
    INVENTORY,
    INVENTORY_MOVEMENTS,
    CUSTOMERS,
    SUPPLIERS,
    CASHBOX,
    DEBTS,
    SALES,
    PURCHASES,
    DISTRIBUTION,
    REPORTS,
    ROASTERY,
    SYNC,
    PROFILE,
    MORE,
}
