/*
 * Turns a workspace JSON response into a ResolvedMobileWorkspace and merges it into a
 * NativeSession. parseResolvedMobileWorkspace reads the company, user, workspace, accessScope and
 * permissions objects and treats missing ones as empty, while stringList drops blank array
 * entries. withResolvedMobileWorkspace then checks that the snapshot belongs to the session's
 * tenant and user before copying its fields over the session, so parsing comes before merging.
 */
package com.dalvara.app.data.repository

import org.json.JSONArray
import org.json.JSONObject

fun NativeSession.withResolvedMobileWorkspace(snapshot: ResolvedMobileWorkspace): NativeSession {
    // Throws IllegalArgumentException when the tenant or user differs, so a response for another
    // account is never applied.
    require(snapshot.tenantId == tenantId && snapshot.userId == userId) { "مساحة العمل لا تطابق الحساب الحالي" }
    // Each listed field takes the snapshot's value even when null or empty; only branchId keeps
    // the session's value when the snapshot has none.
    return copy(
        branchId = snapshot.branchId ?: branchId,
        role = snapshot.role,
        industry = snapshot.industry,
        enabledModules = snapshot.enabledModules,
        permissions = snapshot.permissions,
        companyName = snapshot.companyName,
        companyLogo = snapshot.companyLogo,
        baseCurrency = snapshot.baseCurrency,
        isCompanyOwner = snapshot.isCompanyOwner,
        mobileWorkspaceSectionOrder = snapshot.sectionOrder,
        mobileWorkspaceAvailableSections = snapshot.availableSections,
        mobileWorkspaceAvailableShortcuts = snapshot.availableShortcuts,
        mobileWorkspaceAvailableDashboardCards = snapshot.availableDashboardCards,
        mobileHomeShortcuts = snapshot.homeShortcuts,
        mobilePrimaryAction = snapshot.primaryAction,
        mobileDashboardCards = snapshot.dashboardCards,
        mobileWorkspaceVersion = snapshot.configurationVersion,
        mobileWorkspaceScopeResolved = snapshot.scopeResolved,
        mobileWorkspaceAccessibleWarehouseIds = snapshot.accessibleWarehouseIds
    )
}

fun parseResolvedMobileWorkspace(root: JSONObject): ResolvedMobileWorkspace {
    // Missing objects become empty JSONObjects, so the opt lookups below return their defaults
    // instead of needing null checks.
    val company = root.optJSONObject("company") ?: JSONObject()
    val user = root.optJSONObject("user") ?: JSONObject()
    val workspace = root.optJSONObject("workspace") ?: JSONObject()
    // Kept nullable because its presence alone sets scopeResolved.
    val accessScope = root.optJSONObject("accessScope")
    val permissionsObject = root.optJSONObject("permissions")
    val permissions = buildMap {
        // Each module maps to a set of permission names: an array gives all its strings, an object
        // only keys whose value is true, and anything else an empty set; e.g.
        // {"sales":{"view":true,"edit":false}} gives sales to {view}.
        permissionsObject?.keys()?.asSequence()?.forEach { moduleId ->
            val value = permissionsObject.opt(moduleId)
            put(
                moduleId,
                when (value) {
                    is JSONArray -> (0 until value.length()).map { value.getString(it) }.toSet()
                    is JSONObject -> value.keys().asSequence().filter { value.optBoolean(it) }.toSet()
                    else -> emptySet()
                }
            )
        }
    }
    // branchId is null when absent, JSON null or blank, since optString would return the text
    // "null" for JSON null. A configurationVersion of zero or less, or a missing one, becomes
    // null.
    return ResolvedMobileWorkspace(
        tenantId = company.optString("id"),
        userId = user.optString("id"),
        branchId = accessScope?.takeIf { it.has("branchId") && !it.isNull("branchId") }
            ?.optString("branchId")
            ?.takeIf(String::isNotBlank),
        role = user.optString("role"),
        industry = company.optString("industryId"),
        enabledModules = stringList(root, "entitledModules").toSet(),
        permissions = permissions,
        companyName = company.optString("companyName"),
        companyLogo = company.optString("logo").takeIf(String::isNotBlank),
        baseCurrency = company.optString("baseCurrency", "USD"),
        isCompanyOwner = user.optBoolean("isOwner"),
        sectionOrder = stringList(workspace, "sections"),
        availableSections = stringList(root, "availableSections"),
        availableShortcuts = stringList(root, "availableShortcuts"),
        availableDashboardCards = stringList(root, "availableDashboardCards"),
        homeShortcuts = stringList(workspace, "homeShortcuts"),
        primaryAction = workspace.optString("primaryAction").takeIf(String::isNotBlank),
        dashboardCards = stringList(workspace, "dashboardCards"),
        configurationVersion = workspace.optInt("configurationVersion").takeIf { it > 0 },
        scopeResolved = accessScope != null,
        accessibleWarehouseIds = accessScope?.let { stringList(it, "accessibleWarehouseIds").toSet() }.orEmpty()
    )
}

/**
 * Keeps non-blank entries in order, or returns empty when the key is missing; e.g. ["a","","b"]
 * yields [a, b].
 */
private fun stringList(obj: JSONObject, key: String): List<String> {
    val array = obj.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
}
