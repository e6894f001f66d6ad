/*
 * Immutable holder bundling a user's tenant, role, modules, permissions, company details, layout
 * lists and accessible warehouses, with no behaviour of its own.
 */
package com.dalvara.app.data.repository

/**
 * As a data class, instances compare by every field and change only through copy; branchId,
 * companyLogo, primaryAction and configurationVersion may be null.
 */
data class ResolvedMobileWorkspace(
    val tenantId: String,
    val userId: String,
    val branchId: String?,
    val role: String,
    val industry: String,
    val enabledModules: Set<String>,
    val permissions: Map<String, Set<String>>,
    val companyName: String,
    val companyLogo: String?,
    val baseCurrency: String,
    val isCompanyOwner: Boolean,
    val sectionOrder: List<String>,
    val availableSections: List<String>,
    val availableShortcuts: List<String>,
    val availableDashboardCards: List<String>,
    val homeShortcuts: List<String>,
    val primaryAction: String?,
    val dashboardCards: List<String>,
    val configurationVersion: Int?,
    val scopeResolved: Boolean,
    val accessibleWarehouseIds: Set<String>
)
