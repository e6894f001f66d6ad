/*
 * Holds one immutable snapshot of a signed-in user's session: tenant and user identity, role,
 * enabled modules, per-key permission sets, company and subscription details, and mobile workspace
 * layout choices.
 */
package com.dalvara.app.data.repository

/**
 * Only the first nine properties lack defaults and must be passed; the rest fall back to empty
 * strings, empty collections, false, null or "USD", and data-class copy() changes single fields.
 */
data class NativeSession(
    val tenantId: String,
    val userId: String,
    val branchId: String?,
    val name: String,
    val email: String,
    val role: String,
    val industry: String,
    val enabledModules: Set<String>,
    val permissions: Map<String, Set<String>>,
    val companyName: String = "",
    val subscriptionStatus: String = "",
    val subscriptionPlan: String = "",
    val isCompanyOwner: Boolean = false,
    val companyLogo: String? = null,
    val baseCurrency: String = "USD",
    val mobileWorkspaceSectionOrder: List<String>? = null,
    val mobileWorkspaceAvailableSections: List<String> = emptyList(),
    val mobileWorkspaceAvailableShortcuts: List<String> = emptyList(),
    val mobileWorkspaceAvailableDashboardCards: List<String> = emptyList(),
    val mobileHomeShortcuts: List<String> = emptyList(),
    val mobilePrimaryAction: String? = null,
    val mobileDashboardCards: List<String> = emptyList(),
    val mobileWorkspaceVersion: Int? = null,
    val mobileWorkspaceScopeResolved: Boolean = false,
    val mobileWorkspaceAccessibleWarehouseIds: Set<String> = emptySet(),
    val syncGeneration: Int? = null
)
