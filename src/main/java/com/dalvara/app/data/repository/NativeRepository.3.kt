package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.SessionBindingMismatchException
import com.dalvara.app.data.remote.ShamelApiClient
import com.dalvara.app.data.security.EncryptedSecretStore
import org.json.JSONArray
import org.json.JSONObject

class NativeRepository(
    private val api: ShamelApiClient,
    private val secrets: EncryptedSecretStore
) {
    companion object

    suspend fun refreshWorkspace(session: NativeSession): NativeSession {
        val result = api.getForAccount("/api/auth/me", session.tenantId, session.userId)
        if (!result.successful) throw ApiException(result.status, errorMessage(result))
        val refreshed = parseSession(result.json)
        // If the server reports a different tenant or user than the session holds, the cookie used
        // for this call is expired and the caller must sign in again, so no data is cached under
        // the wrong account.
        if (refreshed.tenantId != session.tenantId || refreshed.userId != session.userId) {
            secrets.expireSessionCookieIfMatches(result.sessionCookieUsed)
            throw ApiException(401, "تغيّر الحساب النشط؛ سجّل الدخول مجددًا")
        }
        // On a branch change, operations still pending under the old branch partition are rejected
        // before the new branch is bound, so they are never sent under the new branch.
        if (refreshed.branchId != session.branchId) {
            val oldBranchPartition = accountPartition(session.tenantId, session.userId, session.branchId)
            databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().rejectPendingOperationsForBranchChange(oldBranchPartition, System.currentTimeMillis())
        }
        // The cookie is bound to the identity just verified; a failed binding aborts before any
        // workspace data is fetched or cached.
        if (!secrets.bindVerifiedIdentity(result.sessionCookieUsed, refreshed.tenantId, refreshed.userId, refreshed.branchId)) throw SessionBindingMismatchException()
        return refreshMobileWorkspace(refreshed, result.sessionCookieUsed).also { cacheAuthorization(it, false) }
    }

    suspend fun updateMobileWorkspace(session: NativeSession, configuration: JSONObject): NativeSession {
        requireQaWriteTenant(session)
        require(session.isCompanyOwner) { "تخصيص تطبيق الشركة متاح لمالك الشركة فقط" }
        val saved = requestForSession(session, "PUT", "/api/mobile/workspace", configuration)
        if (!saved.successful) throw ApiException(saved.status, errorMessage(saved))
        // After saving, the resolved workspace is read back from the server instead of trusting
        // the submitted configuration.
        val resolved = getForSession(session, "/api/mobile/workspace")
        if (!resolved.successful) throw ApiException(resolved.status, errorMessage(resolved))
        val refreshed = session.withResolvedMobileWorkspace(parseResolvedMobileWorkspace(resolved.json))
        cacheMobileWorkspace(refreshed)
        cacheAuthorization(refreshed, false)
        return refreshed
    }

    private suspend fun refreshMobileWorkspace(session: NativeSession, sessionCookie: String? = null): NativeSession {
        // Network or parsing failures become null here; only 401 and 403 are rethrown, and any
        // other outcome falls back to the cache.
        val result = runCatching {
            // The same cookie that was verified is reused, so the workspace belongs to the
            // identity checked above.
            if (sessionCookie != null) {
                api.getWithSessionCookie("/api/mobile/workspace", sessionCookie)
            } else {
                getForSession(session, "/api/mobile/workspace")
            }
        }.getOrNull()
        if (result?.successful == true) {
            val resolved = session.withResolvedMobileWorkspace(
                parseResolvedMobileWorkspace(result.json)
            )
            cacheMobileWorkspace(resolved)
            return resolved
        }
        if (result?.status == 401 || result?.status == 403) throw ApiException(result.status, errorMessage(result))
        // When the fetch fails, fall back to the workspace configuration cached for this account.
        return cachedMobileWorkspace(session) ?: session
    }

    private suspend fun cacheMobileWorkspace(session: NativeSession) {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val payload = JSONObject()
            .put("companyName", session.companyName)
            .put("companyLogo", session.companyLogo)
            .put("baseCurrency", session.baseCurrency)
            .put("isCompanyOwner", session.isCompanyOwner)
            .put("sections", JSONArray(session.mobileWorkspaceSectionOrder.orEmpty()))
            .put("availableSections", JSONArray(session.mobileWorkspaceAvailableSections))
            .put("availableShortcuts", JSONArray(session.mobileWorkspaceAvailableShortcuts))
            .put("availableDashboardCards", JSONArray(session.mobileWorkspaceAvailableDashboardCards))
            .put("homeShortcuts", JSONArray(session.mobileHomeShortcuts))
            .put("primaryAction", session.mobilePrimaryAction)
            .put("dashboardCards", JSONArray(session.mobileDashboardCards))
            .put("configurationVersion", session.mobileWorkspaceVersion ?: 0)
            .put("scopeResolved", session.mobileWorkspaceScopeResolved)
            .put(
                "accessibleWarehouseIds",
                JSONArray(session.mobileWorkspaceAccessibleWarehouseIds.toList())
            )
        // The collection holds a single "workspace" record per partition; each save replaces it.
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().replaceCollection(
            accountPartition = partition,
            collection = "mobile-workspace",
            items = listOf(
                CachedRecordEntity(
                    partition, session.tenantId, session.userId,
                    "mobile-workspace", "workspace", payload.toString(), System.currentTimeMillis()
                )
            )
        )
    }
}
