/*
 * Keeps an account's encrypted local cache in step with the server and queues offline writes for
 * later replay. Each call maps tenant, user and branch to a partition and reuses that partition's
 * MobileDatabase from a process-wide map, so screens, refreshes and the sync worker all work on
 * the same tables. Login and restore check the identity against /api/auth/me and bind the session
 * cookie in the secret store. They then cache workspace and authorization snapshots and resume
 * operations paused for authentication. Refresh methods replace or append cached rows only when
 * the whole response maps cleanly. Drafts are stored as a pending operation plus a local record,
 * and replayPendingOperations sends them in queue order and records each outcome.
 */
package com.dalvara.app.data.repository

import android.content.Context
import com.dalvara.app.data.local.CachedAuthorizationEntity
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.MobileDatabase
import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.remote.SessionBindingMismatchException
import com.dalvara.app.data.remote.ShamelApiClient
import com.dalvara.app.data.security.EncryptedSecretStore
import com.dalvara.app.data.sync.NativeSyncScheduler
import com.dalvara.app.domain.invoice.invoiceWarehouseOption
import com.dalvara.app.domain.security.QaTenantWritePolicy
import com.dalvara.app.data.sync.toOfflineReplayRequest
import com.dalvara.app.domain.sync.AuthorizationSnapshot
import com.dalvara.app.domain.sync.LocalReferenceResolution
import com.dalvara.app.domain.sync.OperationState
import com.dalvara.app.domain.sync.SyncContextDisposition
import com.dalvara.app.domain.sync.replayOutcome
import com.dalvara.app.domain.sync.resolveLocalCustomerReference
import com.dalvara.app.domain.sync.syncContextDisposition
import com.dalvara.app.domain.sync.OfflineCapability
import com.dalvara.app.domain.sync.OfflineOperationRule
import com.dalvara.app.domain.sync.VehicleSaleReservation
import com.dalvara.app.domain.sync.canRetryServerApprovedInvoice
import com.dalvara.app.domain.sync.mayCreateOfflineDraft
import com.dalvara.app.domain.sync.mayQueueVehicleSale
import com.dalvara.app.domain.sync.projectedVehicleStock
import com.dalvara.app.domain.sync.provisionalInvoiceReference
import java.io.IOException
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only "customers" gets an extra scope parameter. Every other entity gets an empty string, which
 * refresh drops before joining, so the query never gains an empty "&" segment.
 */
fun collectionScopeQuery(entity: String): String {
    return if (entity == "customers") "scope=customers" else ""
}

/**
 * Each instance has its own API client and secret store, but databases live in the companion map.
 * Two instances for the same account therefore read and write one database.
 */
class NativeRepository(context: Context) {
    val api = ShamelApiClient(context)
    /**
     * Database paths, database opens and sync requests use the application context rather than the
     * caller's.
     */
    private val appContext = context.applicationContext
    private val secrets = EncryptedSecretStore(context)

    /**
     * The write and draft methods call this first. If the policy refuses this tenant and user,
     * check throws IllegalStateException with the message below, before anything is sent or
     * queued.
     */
    private fun requireQaWriteTenant(session: NativeSession) {
        check(QaTenantWritePolicy.allows(false, "", "", session.tenantId, session.userId)) {
            "هذا الإصدار التجريبي مقفل للكتابة حتى يتم التحقق من شركة QA المعزولة"
        }
    }

    /**
     * The partition name from accountPartition is both the cache key inside the tables and the
     * database file name, so each tenant, user and branch combination gets its own file. branchId
     * defaults to null for callers that have no branch.
     */
    private fun databaseFor(tenantId: String, userId: String, branchId: String? = null): MobileDatabase {
        val partition = accountPartition(tenantId, userId, branchId)
        // The map lookup and the open-and-insert must happen as one step, so two callers can never
        // open the same partition's database twice. The map is the process's, keyed by the file,
        // so the sync worker's repository shares the instance whose changes the screens observe.
        val file = appContext.getDatabasePath(partition).path
        synchronized(databases) {
            return databases[file]
                ?: MobileDatabase.open(appContext, partition, secrets).also { databases[file] = it }
        }
    }

    /**
     * GETs are tagged with the session's tenant, user and branch so the client can send under that
     * identity. Unlike the writes below, they carry no sync generation.
     */
    private suspend fun getForSession(session: NativeSession, path: String): ApiResult =
        api.getForIdentity(path, session.tenantId, session.userId, session.branchId)

    /**
     * Writes also send the session's syncGeneration. operationId is passed through unchanged and
     * is null when the caller has none.
     */
    private suspend fun postForSession(
        session: NativeSession,
        path: String,
        payload: JSONObject,
        operationId: String? = null,
    ): ApiResult = api.postForIdentity(
        path,
        payload,
        operationId,
        session.tenantId,
        session.userId,
        session.branchId,
        session.syncGeneration,
    )

    /**
     * Same as postForSession, but the caller picks the HTTP method. updateMobileWorkspace uses it
     * for PUT and updateRecord for PUT or PATCH.
     */
    private suspend fun requestForSession(
        session: NativeSession,
        method: String,
        path: String,
        payload: JSONObject,
        operationId: String? = null,
    ): ApiResult = api.requestForIdentity(
        method,
        path,
        payload,
        operationId,
        session.tenantId,
        session.userId,
        session.branchId,
        session.syncGeneration,
    )

    /**
     * The order matters. Sign in, verify the captured cookie with /api/auth/me, bind it to the
     * parsed identity, then resolve the workspace and cache authorization with that same cookie.
     * After each of the two suspending steps, the cookie stored for the verified identity must
     * still equal the captured one; otherwise SessionBindingMismatchException is thrown and the
     * queue is not resumed.
     */
    suspend fun login(email: String, password: String): NativeSession {
        val loginResult = api.login(email, password)
        // A rejected login keeps the server status, for example 401, inside ApiException.
        if (!loginResult.successful) throw ApiException(loginResult.status, errorMessage(loginResult))
        // A successful response without a captured cookie is still treated as a 401, because every
        // later step depends on that cookie.
        val authenticatedSessionCookie = loginResult.capturedSessionCookie
            ?: throw ApiException(401, "تعذر التحقق من جلسة الدخول؛ أعد المحاولة")
        // Nothing is stored for this identity yet, so the cookie is passed explicitly instead of
        // being looked up by account.
        val me = api.getWithSessionCookie("/api/auth/me", authenticatedSessionCookie)
        if (!me.successful) throw ApiException(me.status, errorMessage(me))
        val parsedSession = parseSession(me.json)
        // The cookie is bound to tenant, user and branch before the workspace fetch, so the
        // identity checks below have a stored value to compare against.
        secrets.saveAuthenticatedSession(
            authenticatedSessionCookie,
            parsedSession.tenantId,
            parsedSession.userId,
            parsedSession.branchId,
        )
        // Passing the cookie makes the workspace request use the fresh login. If the fetch fails
        // for any reason other than 401 or 403, the session comes back with the cached workspace,
        // or unchanged.
        val verifiedSession = refreshMobileWorkspace(parsedSession, authenticatedSessionCookie)
        if (secrets.readSessionCookieFor(
                verifiedSession.tenantId,
                verifiedSession.userId,
                verifiedSession.branchId,
            ) != authenticatedSessionCookie
        ) {
            throw SessionBindingMismatchException()
        }
        // The override makes the optional settings fetch inside cacheAuthorization use this
        // login's cookie as well.
        cacheAuthorization(verifiedSession, sessionCookieOverride = authenticatedSessionCookie)
        if (secrets.readSessionCookieFor(
                verifiedSession.tenantId,
                verifiedSession.userId,
                verifiedSession.branchId,
            ) != authenticatedSessionCookie
        ) {
            throw SessionBindingMismatchException()
        }
        val partition = accountPartition(verifiedSession.tenantId, verifiedSession.userId, verifiedSession.branchId)
        val dao = databaseFor(verifiedSession.tenantId, verifiedSession.userId, verifiedSession.branchId).mobileDao()
        // Operations paused by pauseOperationsForAuthentication during an earlier replay become
        // sendable again. This happens only for the verified identity's partition.
        dao.resumeOperationsAfterAuthentication(partition, System.currentTimeMillis())
        return verifiedSession
    }

    /**
     * Returns null when there is no active identity or cookie, or when the server answers 401 or
     * 403. An IOException rebuilds the session from the local cache instead. Any other failure
     * throws. On success it follows the same bind, workspace and authorization steps as login,
     * with the cookie the request actually used.
     */
    suspend fun restoreSession(): NativeSession? {
        val active = secrets.readActiveIdentity() ?: return null
        val backendCookie = secrets.readSessionCookie() ?: return null
        val me = try {
            // Only tenant and user select the account here; the branch comes from the server's
            // answer.
            api.getForAccount("/api/auth/me", active.first, active.second)
        } catch (e: IOException) {
            // Offline start: the session is built from cached authorization and profile rows, with
            // no server check.
            return restoreCachedSession()
        }
        if (me.status == 401 || me.status == 403) {
            // The cookie is cleared only if it is still the one this request sent. A newer cookie
            // saved in the meantime survives.
            secrets.expireSessionCookieIfMatches(me.sessionCookieUsed)
            return null
        }
        if (!me.successful) throw ApiException(me.status, errorMessage(me))
        val parsedSession = parseSession(me.json)
        // bindVerifiedIdentity returning false means the cookie could not be tied to the identity
        // the server reported, so no cache is written under it.
        if (!secrets.bindVerifiedIdentity(
                me.sessionCookieUsed,
                parsedSession.tenantId,
                parsedSession.userId,
                parsedSession.branchId,
            )
        ) {
            throw SessionBindingMismatchException()
        }
        // Same sequence and the same two cookie checks as in login, using the cookie that
        // /api/auth/me was answered with.
        val verifiedSession = refreshMobileWorkspace(parsedSession, me.sessionCookieUsed)
        if (secrets.readSessionCookieFor(
                verifiedSession.tenantId,
                verifiedSession.userId,
                verifiedSession.branchId,
            ) != me.sessionCookieUsed
        ) {
            throw SessionBindingMismatchException()
        }
        cacheAuthorization(verifiedSession, sessionCookieOverride = me.sessionCookieUsed)
        if (secrets.readSessionCookieFor(
                verifiedSession.tenantId,
                verifiedSession.userId,
                verifiedSession.branchId,
            ) != me.sessionCookieUsed
        ) {
            throw SessionBindingMismatchException()
        }
        val partition = accountPartition(verifiedSession.tenantId, verifiedSession.userId, verifiedSession.branchId)
        val dao = databaseFor(verifiedSession.tenantId, verifiedSession.userId, verifiedSession.branchId).mobileDao()
        dao.resumeOperationsAfterAuthentication(partition, System.currentTimeMillis())
        return verifiedSession
    }

    /**
     * Only the server call is made here. Local databases, cached rows and queued operations stay
     * as they are.
     */
    suspend fun logout(session: NativeSession) {
        api.logout(session.tenantId, session.userId, session.branchId)
    }

    /**
     * Re-reads the identity for the current tenant and user. A different tenant or user expires
     * the cookie and fails with 401. A different branch first rejects the operations still queued
     * in the old branch's partition, and only then binds the cookie to the new branch.
     */
    suspend fun refreshWorkspace(session: NativeSession): NativeSession {
        val result = api.getForAccount("/api/auth/me", session.tenantId, session.userId)
        if (!result.successful) throw ApiException(result.status, errorMessage(result))
        val refreshed = parseSession(result.json)
        if (refreshed.tenantId != session.tenantId || refreshed.userId != session.userId) {
            secrets.expireSessionCookieIfMatches(result.sessionCookieUsed)
            throw ApiException(401, "تغيّر الحساب النشط؛ سجّل الدخول مجددًا")
        }
        if (refreshed.branchId != session.branchId) {
            val oldBranchPartition = accountPartition(session.tenantId, session.userId, session.branchId)
            // This runs before binding, so drafts queued under the old branch are closed and never
            // replayed under the new one.
            databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().rejectPendingOperationsForBranchChange(oldBranchPartition, System.currentTimeMillis())
        }
        if (!secrets.bindVerifiedIdentity(result.sessionCookieUsed, refreshed.tenantId, refreshed.userId, refreshed.branchId)) throw SessionBindingMismatchException()
        // refreshBranding is false here, so the session-context record is rewritten with the plain
        // profile only and no settings fetch is made.
        return refreshMobileWorkspace(refreshed, result.sessionCookieUsed).also { cacheAuthorization(it, false) }
    }

    /**
     * Only the company owner may change the workspace, and the write tenant check runs first.
     * After the PUT, the resolved workspace is fetched again, so what gets cached is the server's
     * resolved view rather than the submitted configuration.
     */
    suspend fun updateMobileWorkspace(session: NativeSession, configuration: JSONObject): NativeSession {
        requireQaWriteTenant(session)
        require(session.isCompanyOwner) { "تخصيص تطبيق الشركة متاح لمالك الشركة فقط" }
        val saved = requestForSession(session, "PUT", "/api/mobile/workspace", configuration)
        if (!saved.successful) throw ApiException(saved.status, errorMessage(saved))
        val resolved = getForSession(session, "/api/mobile/workspace")
        if (!resolved.successful) throw ApiException(resolved.status, errorMessage(resolved))
        val refreshed = session.withResolvedMobileWorkspace(parseResolvedMobileWorkspace(resolved.json))
        cacheMobileWorkspace(refreshed)
        cacheAuthorization(refreshed, false)
        return refreshed
    }

    /**
     * Any exception from the fetch becomes a null result. Success applies and caches the resolved
     * workspace. 401 or 403 throws, so the caller does not continue on a rejected cookie. Every
     * other outcome falls back to the cached workspace, at most one day old, or to the session
     * unchanged.
     */
    private suspend fun refreshMobileWorkspace(session: NativeSession, sessionCookie: String? = null): NativeSession {
        val result = runCatching {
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

    /**
     * Stores the workspace as a single "workspace" record that replaces the previous one. The keys
     * match what cachedMobileWorkspace reads back. A null version is written as 0, which the
     * reader turns back into null.
     */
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
        // The row carries the session's tenant and user, which cachedMobileWorkspace compares
        // before trusting it.
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().replaceCollection(
            partitionKey = partition,
            entityType = "mobile-workspace",
            records = listOf(
                CachedRecordEntity(
                    partition, session.tenantId, session.userId,
                    "mobile-workspace", "workspace", payload.toString(), System.currentTimeMillis()
                )
            )
        )
    }

    /**
     * Returns the cached workspace snapshot of this identity when it is at most one day old.
     */
    private suspend fun cachedMobileWorkspace(session: NativeSession): NativeSession? {
        val cacheKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val record = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
            .recordsSnapshot(cacheKey, MOBILE_WORKSPACE_ENTITY)
            .firstOrNull()
            ?: return null
        // A row whose stored tenant or user differs from the session is ignored, even though it
        // sits in this partition.
        if (record.tenantId != session.tenantId || record.userId != session.userId) return null
        val syncedAt = record.syncedAtEpochMs
        val now = System.currentTimeMillis()
        // A timestamp in the future, for example after the device clock moved back, also rejects
        // the row. A row synced 25 hours ago exceeds the 24-hour TTL and is ignored too.
        if (syncedAt > now || now - syncedAt > MOBILE_WORKSPACE_TTL_MS) return null
        val root = runCatching { JSONObject(record.payloadJson) }.getOrNull() ?: return null
        // Missing keys keep the session's own name, owner flag and currency. A blank logo or
        // primary action becomes null, and version 0 becomes null.
        return session.copy(
            companyName = root.optString("companyName", session.companyName),
            isCompanyOwner = root.optBoolean("isCompanyOwner", session.isCompanyOwner),
            companyLogo = root.optString("companyLogo").takeIf { it.isNotBlank() },
            baseCurrency = root.optString("baseCurrency", session.baseCurrency),
            mobileWorkspaceSectionOrder = root.cachedMobileWorkspaceList("sections"),
            mobileWorkspaceAvailableSections = root.cachedMobileWorkspaceList("availableSections"),
            mobileWorkspaceAvailableShortcuts = root.cachedMobileWorkspaceList("availableShortcuts"),
            mobileWorkspaceAvailableDashboardCards = root.cachedMobileWorkspaceList("availableDashboardCards"),
            mobileHomeShortcuts = root.cachedMobileWorkspaceList("homeShortcuts"),
            mobilePrimaryAction = root.optString("primaryAction").takeIf { it.isNotBlank() },
            mobileDashboardCards = root.cachedMobileWorkspaceList("dashboardCards"),
            mobileWorkspaceVersion = root.optInt("configurationVersion").takeIf { it > 0 },
            mobileWorkspaceScopeResolved = root.optBoolean("scopeResolved"),
            mobileWorkspaceAccessibleWarehouseIds = root.cachedMobileWorkspaceList("accessibleWarehouseIds").toSet()
        )
    }

    /**
     * A missing array gives an empty list and blank entries are dropped, so ["a", "", "b"] reads
     * back as [a, b].
     */
    private fun JSONObject.cachedMobileWorkspaceList(name: String): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
        }
    }

    /**
     * Reports whether the last active identity has unresolved operations; any failure counts as none.
     */
    suspend fun hasPendingOperationsForLastIdentity(): Boolean = runCatching {
        // No active identity returns false. Any exception thrown while opening or querying the
        // database is also turned into false by getOrDefault.
        val (tenantId, userId, branchId) = secrets.readActiveIdentity() ?: return@runCatching false
        val cacheKey = accountPartition(tenantId, userId, branchId)
        databaseFor(tenantId, userId, branchId).mobileDao().unresolvedOperationCount(cacheKey) > 0
    }.getOrDefault(false)

    /**
     * Returns whether the cookie was cleared. It is cleared only when it still matches the cookie
     * the failed request sent.
     */
    fun expireSessionAfterUnauthorizedReplay(cookieUsedForRequest: String?): Boolean =
        secrets.expireSessionCookieIfMatches(cookieUsedForRequest)

    /**
     * The Flow re-emits whenever the DAO's query does, and each emission is filtered by
     * visibleRecords. Only sales-points can lose rows on the way.
     */
    fun observe(
        session: NativeSession,
        type: String
    ): Flow<List<CachedRecordEntity>> = databaseFor(
        session.tenantId,
        session.userId,
        session.branchId
    ).mobileDao().observeRecords(
        accountPartition(session.tenantId, session.userId, session.branchId),
        type
    ).map { records -> visibleRecords(records, type) }

    // Sales points drop unparsable records and vehicle points the current user is not authorized for;
    // other types pass unchanged.
    private fun visibleRecords(records: List<CachedRecordEntity>, type: String): List<CachedRecordEntity> =
        if (type != "sales-points") {
            records
        } else {
            records.filter { entity ->
                val payload = runCatching { JSONObject(entity.payloadJson) }.getOrNull() ?: return@filter false
                // A point without a pointType counts as non-vehicle and is kept. A vehicle point
                // is kept only if authorizedForCurrentUser is true.
                payload.optString("pointType") != "vehicle" || payload.optBoolean("authorizedForCurrentUser", false)
            }
        }

    /**
     * Emits the DAO's operation rows for this partition, with no filtering done here.
     */
    fun observeOperations(session: NativeSession): Flow<List<PendingOperationEntity>> = databaseFor(
        session.tenantId,
        session.userId,
        session.branchId
    ).mobileDao().observeOperations(
        accountPartition(session.tenantId, session.userId, session.branchId)
    )

    /**
     * The value is whatever the DAO reports for this entity in the partition, and may be null.
     */
    fun observeLastSyncedAt(session: NativeSession, entity: String): Flow<Long?> = databaseFor(
        session.tenantId,
        session.userId,
        session.branchId
    ).mobileDao().observeLastSyncedAt(
        accountPartition(session.tenantId, session.userId, session.branchId),
        entity
    )

    /**
     * This is a one-shot read and is not passed through visibleRecords, so unauthorized vehicle
     * sales points are included.
     */
    suspend fun cachedRecords(session: NativeSession, entity: String): List<CachedRecordEntity> = databaseFor(
        session.tenantId,
        session.userId,
        session.branchId
    ).mobileDao().recordsSnapshot(
        accountPartition(session.tenantId, session.userId, session.branchId),
        entity
    )

    /**
     * Refreshes every product query of one invoice flow and stores their union under the
     * flow's catalog key.
     */
    suspend fun refreshInvoiceProductCatalog(
        session: NativeSession,
        purchase: Boolean,
        warehouseId: String
    ): MobilePageResult {
        // Holds the page of the most recent query, so the return value carries that query's
        // response and hasMore.
        var lastPage: MobilePageResult? = null
        // Counts fetched rows across queries. It is used only in the early return after a failed
        // query.
        var loaded = 0
        val catalogKey = invoiceProductCatalogKey(
            purchase,
            warehouseId,
            session.enabledModules.contains("roastery-operations")
        )
        val cacheKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        // Keyed by record id. A product returned by several queries is stored once: the later copy
        // replaces the earlier one but keeps its position in the map.
        val catalog = linkedMapOf<String, CachedRecordEntity>()
        invoiceProductQueries(
            purchase,
            warehouseId,
            session.enabledModules.contains("roastery-operations")
        ).forEach { query ->
            val page = refreshAllPages(session, "products", query = query)
            lastPage = page
            loaded += page.loaded
            // Leaving here skips replaceCollection, so the catalog cached under catalogKey stays
            // as it was before this call.
            if (!page.response.successful) return page.copy(loaded = loaded)
            // Reads back what refreshAllPages just committed under the query's own key and
            // relabels each row with the catalog key.
            cachedRecords(session, query.cacheKey()).forEach { record ->
                catalog[record.recordId] = record.copy(entityType = catalogKey)
            }
        }
        dao.replaceCollection(cacheKey, catalogKey, catalog.values.toList())
        // Reports distinct products, not fetched rows. For example, 40 and 30 rows sharing 10 ids
        // give 60. An empty query list leaves lastPage null and makes this throw.
        return requireNotNull(lastPage).copy(loaded = catalog.size)
    }

    /** Warms the customer, supplier, payment and product lookups used by offline invoices; returns the loaded product count. */
    suspend fun warmOfflineInvoiceOptions(session: NativeSession): Int {
        // Without a resolved workspace scope nothing is warmed, and 0 is returned.
        if (!session.mobileWorkspaceScopeResolved) return 0
        // This also refreshes the cached invoice-warehouses list, or falls back to it on an
        // IOException.
        val warehouses = invoiceWarehouses(session).map { it.first }
        val targets = invoiceCatalogWarmupTargets(session, warehouses)
        if (targets.isEmpty()) return 0

        // Sales targets need customers. They also need sales points, but only when pos is enabled
        // together with distribution or roastery-distribution and the user holds pos view
        // permission.
        if (targets.any { !it.purchase }) {
            val customers = refreshAllPages(session, "customers")
            if (!customers.response.successful) {
                throw ApiException(customers.response.status, errorMessage(customers.response))
            }
            if (session.enabledModules.contains("pos") && (session.enabledModules.contains("distribution") || session.enabledModules.contains("roastery-distribution")) && session.permissions["pos"].orEmpty().contains("view")) {
                val salesPoints = refresh(session, "sales-points")
                if (!salesPoints.response.successful) {
                    throw ApiException(salesPoints.response.status, errorMessage(salesPoints.response))
                }
            }
            if (session.permissions["sales"].orEmpty().contains("collect")) {
                // The returned lists are discarded. These calls matter only because they refresh
                // the cached payment options used offline.
                invoiceCashboxes(session)
                invoiceBankAccounts(session)
            }
        }

        // Purchase targets need suppliers, plus cashboxes when the user may pay purchases.
        if (targets.any { it.purchase }) {
            val suppliers = refreshAllPages(session, "suppliers")
            if (!suppliers.response.successful) {
                throw ApiException(suppliers.response.status, errorMessage(suppliers.response))
            }
            if (session.permissions["purchases"].orEmpty().contains("pay")) invoiceCashboxes(session)
        }

        var loadedProducts = 0
        // distinct drops equal targets, so no catalog is fetched twice in one warm-up.
        targets.distinct().forEach { target ->
            val page = refreshInvoiceProductCatalog(session, target.purchase, target.warehouseId)
            if (!page.response.successful) {
                throw ApiException(page.response.status, errorMessage(page.response))
            }
            // Sums distinct products per catalog. A product stocked in two target warehouses
            // counts twice, so catalogs of 50 and 30 give 80.
            loadedProducts += page.loaded
        }
        return loadedProducts
    }

    /** Merges the cached warehouse product pages into the semantic catalog, falling back to the stored catalog. */
    suspend fun cachedInvoiceProductCatalog(
        session: NativeSession,
        purchase: Boolean,
        warehouseId: String,
    ): List<CachedRecordEntity> {
        // Uses the same module flag as the refresh path, so both compute identical catalog keys
        // and query lists.
        val roasteryEnabled = session.enabledModules.contains("roastery-operations")
        val semanticKey = invoiceProductCatalogKey(purchase, warehouseId, roasteryEnabled)
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        val merged = linkedMapOf<String, CachedRecordEntity>()
        // Merges the per-query cached pages, letting later queries win on the same record id.
        invoiceProductQueries(purchase, warehouseId, roasteryEnabled).forEach { query ->
            cachedRecords(session, query.cacheKey()).forEach { merged[it.recordId] = it.copy(entityType = semanticKey) }
        }
        // No warehouse page is cached: use the catalog stored under the semantic key.
        if (merged.isEmpty()) return cachedRecords(session, semanticKey)
        // Even though this is a read, it rewrites the semantic collection with the merged rows.
        dao.replaceCollection(partition, semanticKey, merged.values.toList())
        return merged.values.toList()
    }

    // Builds a preview from a local draft invoice, using cached customers, warehouses, company context and products.
    suspend fun localSalesInvoicePreview(session: NativeSession, record: CachedRecordEntity): JSONObject {
        // The record must be a sales invoice that belongs to this session's tenant and user;
        // otherwise require throws IllegalArgumentException.
        require(record.entityType == "sales-invoices" && record.tenantId == session.tenantId && record.userId == session.userId)
        val payload = JSONObject(record.payloadJson)
        // Drafts queued by queueSalesInvoiceDraft are already stored in preview shape, with an
        // "invoice" object, and are returned as they are.
        if (payload.optJSONObject("invoice") != null) return payload
        // A server-confirmed record without an invoice object is rejected rather than rendered as
        // a local draft.
        if (payload.optBoolean("_serverConfirmed")) throw IllegalArgumentException("هذه ليست مسودة محلية")
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        val operation = dao.unresolvedOperationForLocalEntity(partition, record.recordId)
        // The reference comes from the operation's idempotency key. If there is no unresolved
        // operation, the stored invoiceNumber is used. As a last resort it is derived from the
        // record id.
        val reference = operation?.idempotencyKey?.let(::provisionalInvoiceReference)
            ?: payload.optString("invoiceNumber").takeIf(String::isNotBlank)
            ?: provisionalInvoiceReference(record.recordId)
        val invoice = JSONObject()
            .put("id", record.recordId)
            .put("invoiceNumber", reference)
            .put("companyId", session.tenantId)
            .put("customerId", payload.optString("customerId"))
            .put("warehouseId", payload.optString("warehouseId"))
            .put("currency", payload.optString("currency"))
            .put("date", payload.optString("date"))
            .put("grandTotal", payload.optString("grandTotal"))
            .put("paidAmount", payload.optString("paidAmount", "0"))
            .put("paymentMethod", payload.optString("paymentMethod"))
            .put("cashboxId", payload.optString("cashboxId"))
            .put("bankAccountId", payload.optString("bankAccountId"))
            .put("exchangeRate", payload.optString("exchangeRate"))
            .put("salespersonName", session.name)
            .put("notes", payload.optString("notes"))
            .put(
                "remainingAmount",
                payload.optString("remainingAmount").ifBlank {
                    // Blank remainingAmount is computed as total minus paid, floored at zero.
                    // Total 100 and paid 120 give 0, and unparsable amounts count as 0.
                    val total = payload.optString("grandTotal").toBigDecimalOrNull() ?: BigDecimal.ZERO
                    val paid = payload.optString("paidAmount").toBigDecimalOrNull() ?: BigDecimal.ZERO
                    (total - paid).max(BigDecimal.ZERO).toPlainString()
                }
            )
            .put("status", "local_pending")
            .put("_serverConfirmed", false)
        // If the customer is not cached or its payload cannot be read, a placeholder with only
        // fullName is used.
        val customer = dao.recordsSnapshot(partition, "customers").find { it.recordId == payload.optString("customerId") }
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            ?: JSONObject().put("fullName", "عميل محلي بانتظار المزامنة")
        val warehouse = dao.recordsSnapshot(partition, "invoice-warehouses").find { it.recordId == payload.optString("warehouseId") }
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            ?: JSONObject()
        // The session-context record is the profile written by cacheAuthorization. It has branding
        // fields only after a successful settings fetch.
        val context = dao.recordsSnapshot(partition, "session-context").firstOrNull()
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            ?: JSONObject()
        val company = JSONObject()
            .put("companyName", context.optString("companyName", session.companyName))
        // Only non-blank branding values are copied, so absent fields stay absent instead of
        // becoming empty strings.
        listOf("commercialName", "logo", "address", "city", "phone", "taxNumber").forEach { key ->
            val value = context.optString(key)
            if (value.isNotBlank()) company.put(key, value)
        }
        // The company email is cached as companyEmail, because the profile's "email" key holds the
        // user's own email.
        val companyEmail = context.optString("companyEmail")
        if (companyEmail.isNotBlank()) company.put("email", companyEmail)
        // Line details come from the general products collection, not from a warehouse-specific
        // catalog.
        val products = dao.recordsSnapshot(partition, "products").associateBy { it.recordId }
        val sourceLines = payload.optJSONArray("lines") ?: JSONArray()
        val lines = JSONArray()
        for (index in 0 until sourceLines.length()) {
            // Non-object line entries are skipped rather than failing the whole preview.
            val line = sourceLines.optJSONObject(index) ?: continue
            val product = products[line.optString("productId")]
                ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            // Unparsable quantity or price count as zero. The line total is the exact BigDecimal
            // product, so 2.5 × 4.00 gives 10.000.
            val quantity = line.optString("quantity").toBigDecimalOrNull() ?: BigDecimal.ZERO
            val unitPrice = line.optString("unitPrice").toBigDecimalOrNull() ?: BigDecimal.ZERO
            lines.put(
                JSONObject()
                    .put("productName", line.optString("description").ifBlank { product?.optString("name").orEmpty() })
                    .put("unit", product?.optString("unit").orEmpty())
                    .put("quantity", quantity.toPlainString())
                    .put("unitPrice", unitPrice.toPlainString())
                    .put("totalAmount", (quantity * unitPrice).toPlainString())
            )
        }
        return JSONObject()
            .put("invoice", invoice)
            .put("company", company)
            .put("customer", customer)
            .put("warehouse", warehouse)
            .put("lines", lines)
            .put("_serverConfirmed", false)
    }

    /**
     * Counts operations the DAO considers unresolved in this session's partition.
     */
    suspend fun unresolvedOperationCount(session: NativeSession): Int {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        return databaseFor(session.tenantId, session.userId, session.branchId)
            .mobileDao()
            .unresolvedOperationCount(partition)
    }

    /**
     * The partition is passed along, so only an operation in this session's partition can be
     * archived.
     */
    suspend fun archiveConflict(session: NativeSession, localOperationId: String) {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        databaseFor(session.tenantId, session.userId, session.branchId)
            .mobileDao()
            .archiveConflict(localOperationId, partition, System.currentTimeMillis())
    }

    /**
     * Re-queues a pending invoice operation that the server already approved.
     * The operation must belong to the session's tenant, user and branch and be
     * retryable under the offline policy; a follow-up sync is requested when
     * exactly one row was updated.
     */
    suspend fun retryServerApprovedInvoice(session: NativeSession, localOperationId: String): Boolean {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        // The operation is looked up by id in this partition's snapshot. An unknown id returns
        // false without touching the database.
        val operation = dao.operationsSnapshot(partition)
            .firstOrNull { it.localOperationId == localOperationId }
            ?: return false
        if (
            operation.tenantId != session.tenantId ||
            operation.userId != session.userId ||
            operation.branchId != (session.branchId ?: "") ||
            !canRetryServerApprovedInvoice(
                operation.entityType,
                operation.operationType,
                operation.status,
                operation.lastErrorCode,
            )
        ) {
            return false
        }
        // Exactly one updated row counts as success. Zero means the row no longer matched, for
        // example because its state changed in the meantime.
        val changed = dao.retryServerApprovedInvoice(
            localOperationId,
            partition,
            System.currentTimeMillis(),
        ) == 1
        // A follow-up sync is requested only when the row really changed, so the re-queued invoice
        // is sent soon.
        if (changed) NativeSyncScheduler.requestFollowUp(appContext, session.tenantId, session.userId, session.branchId)
        return changed
    }

    // Routes each mobile entity to its own loader; paged collections are fetched one page at a time and
    // stored in the local cache (the first page replaces the cached collection, later pages are appended).
    suspend fun refresh(
        session: NativeSession,
        entity: String,
        offset: Int = 0,
        search: String = "",
        query: ProductQuery = ProductQuery(),
        persistPage: Boolean = true,
    ): MobilePageResult {
        // Negative offsets are rejected with IllegalArgumentException before any request is made.
        require(offset >= 0)
        // These entities are loaded whole by their own loaders, so offset, search, query and
        // persistPage do not apply to them.
        if (entity == "reports") return refreshAgingReports(session)
        if (entity == "roastery") return refreshRoasterySnapshot(session)
        if (entity == "inventory-movements") return refreshInventoryMovements(session)
        if (entity == "sales-points") return refreshSalesPoints(session)
        if (entity == "cashboxes") return refreshUnpagedCollection(session, entity, "/api/cashboxes", "cashboxes")
        if (entity == "personal-debts") return refreshUnpagedCollection(session, entity, "/api/personal-debts", "people")

        val path: String
        val arrayKey: String
        // The dashboard is stored as a single "snapshot" record. A failed fetch leaves the old
        // snapshot and reports 0 loaded.
        if (entity == DASHBOARD_ENTITY) {
            val snapshot = getForSession(session, "/api/dashboard?client=android")
            if (snapshot.successful) {
                val accountPartition = accountPartition(session.tenantId, session.userId, session.branchId)
                val cachedAt = System.currentTimeMillis()
                databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().replaceCollection(
                    accountPartition,
                    entity,
                    listOf(CachedRecordEntity(accountPartition, session.tenantId, session.userId, entity, "snapshot", snapshot.json.toString(), cachedAt)),
                )
            }
            return MobilePageResult(snapshot, false, if (snapshot.successful) 1 else 0)
        }

        // Any entity not handled above or listed here throws IllegalArgumentException.
        when (entity) {
            "products" -> { path = "/api/products"; arrayKey = "products" }
            "customers" -> { path = "/api/customers"; arrayKey = "customers" }
            "suppliers" -> { path = "/api/suppliers"; arrayKey = "suppliers" }
            "sales-invoices" -> { path = "/api/sales-invoices"; arrayKey = "invoices" }
            "purchase-invoices" -> { path = "/api/purchase-invoices"; arrayKey = "invoices" }
            else -> throw IllegalArgumentException("Unsupported mobile data collection")
        }
        // Every page asks for at most PAGE_SIZE rows starting at offset. For example, the second
        // page is limit=100&offset=100.
        val params = mutableListOf("client=android", "limit=$PAGE_SIZE", "offset=$offset")
        collectionScopeQuery(entity).takeIf { it.isNotBlank() }?.let(params::add)
        // The trimmed search is URL-encoded in UTF-8 and is also part of the cache key.
        if (search.isNotBlank()) params.add("search=" + URLEncoder.encode(search.trim(), "UTF-8"))
        // Stage, ingredient and warehouse filters are sent only for products. A blank warehouse id
        // is not sent at all.
        if (entity == "products") {
            query.stage?.let { params.add("stage=" + URLEncoder.encode(it, "UTF-8")) }
            query.ingredients?.let { params.add("ingredients=" + if (it) "1" else "0") }
            query.warehouseId?.takeIf(String::isNotBlank)?.let { params.add("warehouseId=" + URLEncoder.encode(it, "UTF-8")) }
        }
        val result = getForSession(session, "$path?${params.joinToString("&")}")
        // HTTP failures return 0 loaded and leave the cache untouched.
        if (!result.successful) return MobilePageResult(result, false, 0)
        // A missing or non-array list throws before any write, so the cached data is preserved.
        if (!result.json.has(arrayKey) || result.json.opt(arrayKey) !is JSONArray) {
            throw IllegalArgumentException("The server returned an unexpected response; existing offline data was preserved")
        }
        // Pagination metadata is required on every page, including the last one.
        val pagination = result.json.optJSONObject("pagination")
            ?: throw IllegalStateException("Server did not return bounded pagination metadata")
        val array = result.json.getJSONArray(arrayKey)
        var nextOffset: Int? = null
        val hasMore = pagination.optBoolean("hasMore")
        if (hasMore) {
            nextOffset = pagination.optInt("nextOffset", -1)
            // The cursor must equal offset plus the rows returned. At offset 100 with 100 rows it
            // must be 200. A missing cursor reads as -1 and fails, as does an empty page that
            // claims hasMore (offset 100, 0 rows, cursor 100).
            if (nextOffset != offset + array.length() || nextOffset <= offset) {
                throw IllegalArgumentException("Server pagination cursor did not match the returned page")
            }
        }
        val accountPartition = accountPartition(session.tenantId, session.userId, session.branchId)
        val cachedAt = System.currentTimeMillis()
        val cacheEntity = mobileCollectionCacheKey(entity, search, query)
        // Non-object entries and blank ids are skipped here, but the size check below turns any
        // skip into a failure for the whole page.
        val records = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isNotBlank()) add(CachedRecordEntity(accountPartition, session.tenantId, session.userId, cacheEntity, id, item.toString(), cachedAt))
            }
        }
        if (records.size != array.length()) throw IllegalArgumentException("A server record could not be mapped; existing offline data was preserved")
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        // With persistPage false nothing is written here; the rows go back in the result so
        // refreshAllPages can commit the whole collection at once.
        if (persistPage) {
            // The first page replaces the collection and later pages append to it, so a run
            // interrupted mid-way leaves only the pages fetched so far.
            if (offset == 0) dao.replaceCollection(accountPartition, cacheEntity, records) else dao.appendRecords(records)
        }
        return MobilePageResult(result, hasMore, records.size, nextOffset, if (persistPage) emptyList() else records)
    }

    /**
     * The point list is not paged, and the full list replaces the cached sales points in one
     * write.
     */
    private suspend fun refreshSalesPoints(session: NativeSession): MobilePageResult {
        val response = getForSession(session, "/api/sales-points")
        if (!response.successful) return MobilePageResult(response, false, 0)

        // A missing points array throws IllegalStateException, leaving the cached points
        // untouched.
        val points = response.json.optJSONArray("points")
            ?: error("استجابة نقاط التوزيع غير صالحة؛ تم الاحتفاظ بالبيانات المحفوظة")
        val accountKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val cachedAt = System.currentTimeMillis()
        val rows = (0 until points.length()).mapNotNull { index ->
            points.optJSONObject(index)?.let { point ->
                point.optString("id").takeIf { it.isNotBlank() }?.let { id ->
                    CachedRecordEntity(
                        partitionKey = accountKey,
                        tenantId = session.tenantId,
                        userId = session.userId,
                        entityType = "sales-points",
                        recordId = id,
                        payloadJson = point.toString(),
                        syncedAtEpochMs = cachedAt,
                    )
                }
            }
        }
        // Every entry must be readable, otherwise the stored collection is kept as it is
        require(rows.size == points.length()) { "تعذر قراءة نقطة توزيع من استجابة الخادم؛ تم الاحتفاظ بالبيانات المحفوظة" }
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
            .replaceCollection(accountKey, "sales-points", rows)
        // Reports the number of points written. hasMore is always false.
        return MobilePageResult(response, false, rows.size)
    }

    /**
     * Used for cashboxes and personal-debts. One request is made, and the whole list replaces the
     * cached collection only if every entry has an object with an id.
     */
    private suspend fun refreshUnpagedCollection(
        session: NativeSession,
        entity: String,
        path: String,
        arrayKey: String,
    ): MobilePageResult {
        val response = getForSession(session, path)
        if (!response.successful) return MobilePageResult(response, false, 0)
        val records = response.json.optJSONArray(arrayKey)
            ?: error("استجابة البيانات غير صالحة؛ تم الاحتفاظ بالبيانات المحفوظة")
        val accountKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val cachedAt = System.currentTimeMillis()
        val rows = (0 until records.length()).mapNotNull { index ->
            records.optJSONObject(index)?.let { record ->
                record.optString("id").takeIf { it.isNotBlank() }?.let { id ->
                    CachedRecordEntity(accountKey, session.tenantId, session.userId, entity, id, record.toString(), cachedAt)
                }
            }
        }
        // One unreadable entry fails the refresh with IllegalArgumentException before anything is
        // written.
        require(rows.size == records.length()) { "تعذر قراءة سجل؛ تم الاحتفاظ بالبيانات المحفوظة" }
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
            .replaceCollection(accountKey, entity, rows)
        return MobilePageResult(response, false, rows.size)
    }

    /**
     * Only the five paged collections are accepted. maxRecords must be positive and defaults to
     * 10,000.
     */
    suspend fun refreshAllPages(
        session: NativeSession,
        entity: String,
        search: String = "",
        query: ProductQuery = ProductQuery(),
        maxRecords: Int = MAX_PICKER_RECORDS
    ): MobilePageResult {
        require(maxRecords > 0)
        require(entity in setOf("products", "customers", "suppliers", "sales-invoices", "purchase-invoices")) {
            "Complete pagination is supported only for bounded mobile collections"
        }
        val accountKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val cacheKey = mobileCollectionCacheKey(entity, search, query)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        // Pages are fetched with persistPage false, so no page is written on its own. Only the
        // commit callback writes, and it replaces the whole collection under the search- and
        // query-specific key.
        return refreshCompleteMobileCollection(
            maxRecords = maxRecords,
            fetchPage = { offset -> refresh(session, entity, offset, search, query, persistPage = false).let { MobilePageSlice<CachedRecordEntity>(it.response, it.fetchedRecords, it.hasMore, it.nextOffset) } },
            commitCompleteCollection = { records -> dao.replaceCollection(accountKey, cacheKey, records) },
        )
    }

    /**
     * Both aging reports must load. The first failed response is returned as it is, and the cache
     * changes only when both succeed.
     */
    private suspend fun refreshAgingReports(session: NativeSession): MobilePageResult {
        val customer = getForSession(session, "/api/reports/aging?type=customer")
        if (!customer.successful) return MobilePageResult(customer, false, 0)
        val supplier = getForSession(session, "/api/reports/aging?type=supplier")
        if (!supplier.successful) return MobilePageResult(supplier, false, 0)
        val accountKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val cachedAt = System.currentTimeMillis()
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        // Each report is stored as its raw response body, under a fixed record id per report type.
        dao.replaceCollection(
            accountKey,
            "reports",
            listOf(
                CachedRecordEntity(accountKey, session.tenantId, session.userId, "reports", "customer-aging", customer.body, cachedAt),
                CachedRecordEntity(accountKey, session.tenantId, session.userId, "reports", "supplier-aging", supplier.body, cachedAt),
            ),
        )
        // The result is built here rather than taken from the server: status 200, an empty JSON
        // body and 2 loaded, for the two reports written.
        return MobilePageResult(ApiResult(200, "{}"), false, 2)
    }

    private suspend fun refreshRoasterySnapshot(session: NativeSession): MobilePageResult {
        val snapshot = getForSession(session, "/api/roastery")
        if (!snapshot.successful) return MobilePageResult(snapshot, hasMore = false, loaded = 0)

        // The snapshot body is parsed once and then extended with order lists before it is cached.
        val payload = JSONObject(snapshot.body)
        // Order lists are only merged into the snapshot when the user may view manufacturing.
        if ("view" in session.permissions["manufacturing"].orEmpty()) {
            listOf(
                Triple("manufacturing", "/api/production-orders", "productionOrders"),
                Triple("mixing", "/api/mixing-orders", "mixingOrders"),
            ).forEach { (moduleKey, path, field) ->
                if (moduleKey !in session.enabledModules) return@forEach
                val response = getForSession(session, path)
                // A failed order fetch throws after the snapshot was loaded but before the write,
                // so the cached snapshot stays as it was.
                if (!response.successful) throw ApiException(response.status, errorMessage(response))
                // A response without an "orders" array stores an empty list under that field.
                payload.put(field, response.json.optJSONArray("orders") ?: JSONArray())
            }
        }
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val now = System.currentTimeMillis()
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().replaceCollection(
            partitionKey = partition,
            entityType = "roastery",
            records = listOf(
                CachedRecordEntity(
                    partitionKey = partition,
                    tenantId = session.tenantId,
                    userId = session.userId,
                    entityType = "roastery",
                    recordId = "snapshot",
                    payloadJson = payload.toString(),
                    syncedAtEpochMs = now,
                ),
            ),
        )
        // Failures have already returned above, so this reports one loaded snapshot.
        return MobilePageResult(snapshot, hasMore = false, loaded = if (snapshot.successful) 1 else 0)
    }

    private suspend fun refreshInventoryMovements(session: NativeSession): MobilePageResult {
        val response = getForSession(session, "/api/inventory-movements")
        if (!response.successful) return MobilePageResult(response, hasMore = false, loaded = 0)
        // A missing movements array is reported as a 502 result with an error body, which
        // errorMessage can read, and the cache is left as it is.
        val movements = response.json.optJSONArray("movements")
            ?: return MobilePageResult(
                ApiResult(502, JSONObject().put("error", "استجابة حركات المخزون غير صالحة").toString()),
                hasMore = false,
                loaded = 0,
            )
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val now = System.currentTimeMillis()
        // Unlike the other loaders, entries without an object or an id are skipped and the rest
        // are still written.
        val records = buildList {
            for (index in 0 until movements.length()) {
                val row = movements.optJSONObject(index) ?: continue
                val id = row.optString("id").takeIf { it.isNotBlank() } ?: continue
                add(CachedRecordEntity(partition, session.tenantId, session.userId, "inventory-movements", id, row.toString(), now))
            }
        }
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().replaceCollection(
            partition,
            "inventory-movements",
            records,
        )
        return MobilePageResult(response, hasMore = false, loaded = records.size)
    }

    /**
     * Customer or supplier creation is sent straight to the server. A blank id or operationId gets
     * a fresh UUID. The body is a parsed copy, so the caller's JSON is not changed, and the same
     * operationId goes in the body and with the request.
     */
    suspend fun createPartyOnline(session: NativeSession, entity: String, payload: JSONObject): ApiResult {
        requireQaWriteTenant(session)
        require(entity == "customers" || entity == "suppliers")
        val operationId = payload.optString("operationId").ifBlank { UUID.randomUUID().toString() }
        val id = payload.optString("id").ifBlank { UUID.randomUUID().toString() }
        val body = JSONObject(payload.toString())
            .put("id", id)
            .put("operationId", operationId)
        return postForSession(session, "/api/${entity}", body, operationId)
    }

    /**
     * Same id and operationId handling as createPartyOnline, for products.
     */
    suspend fun createProductOnline(session: NativeSession, payload: JSONObject): ApiResult {
        requireQaWriteTenant(session)
        val operationId = payload.optString("operationId").ifBlank { UUID.randomUUID().toString() }
        val body = JSONObject(payload.toString())
            .put("id", payload.optString("id").ifBlank { UUID.randomUUID().toString() })
            .put("operationId", operationId)
        return postForSession(session, "/api/products", body, operationId)
    }

    /**
     * Each warehouse's name falls back to nameAr. If invoiceWarehouseOption returns null, error
     * throws IllegalStateException. cachedOptions catches only IOException, so that exception
     * reaches the caller.
     */
    suspend fun invoiceWarehouses(session: NativeSession): List<Pair<String, String>> = cachedOptions(
        session = session,
        entity = "invoice-warehouses",
        path = "/api/warehouses",
        responseKey = "warehouses",
    ) { item ->
        invoiceWarehouseOption(
            id = item.optString("id"),
            warehouseName = item.optString("name").ifBlank { item.optString("nameAr") },
            salesPointName = item.optString("salesPointName").ifBlank { null },
            salesPointType = item.optString("salesPointType").ifBlank { null },
        ) ?: error("استجابة المستودعات تحتوي خيارًا غير صالح")
    }

    /**
     * Returns the raw response and writes nothing to the cache.
     */
    suspend fun invoiceWarehousesResponse(session: NativeSession): ApiResult =
        getForSession(session, "/api/warehouses")

    /**
     * A cashbox without a currency is labeled USD.
     */
    suspend fun invoiceCashboxes(session: NativeSession): List<Triple<String, String, String>> = cachedOptions(
        session = session,
        entity = "payment-cashboxes",
        path = "/api/cashboxes",
        responseKey = "cashboxes",
    ) { item ->
        Triple(item.optString("id"), item.optString("name"), item.optString("currency", "USD"))
    }

    /**
     * Bank accounts are labeled by bankName, and a missing currency defaults to USD.
     */
    suspend fun invoiceBankAccounts(session: NativeSession): List<Triple<String, String, String>> = cachedOptions(
        session = session,
        entity = "payment-bank-accounts",
        path = "/api/banks",
        responseKey = "bankAccounts",
    ) { item ->
        Triple(item.optString("id"), item.optString("bankName"), item.optString("currency", "USD"))
    }

    // Loads options from the server and refreshes the local cache; on network failure falls back to the cached copy.
    private suspend fun <T> cachedOptions(
        session: NativeSession,
        entity: String,
        path: String,
        responseKey: String,
        mapper: (JSONObject) -> T,
    ): List<T> {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        return try {
            val response = getForSession(session, path)
            // HTTP errors throw and do not fall back to the cache; only an IOException does.
            if (!response.successful) {
                throw ApiException(response.status, errorMessage(response))
            }
            val rows = response.json.optJSONArray(responseKey) ?: throw IllegalStateException("Invalid $responseKey response")
            // The capacity is the raw row count. Non-object rows and rows with a blank id are
            // skipped silently.
            val records = buildList(rows.length()) {
                for (index in 0 until rows.length()) {
                    val row = rows.optJSONObject(index) ?: continue
                    val id = row.optString("id").takeIf(String::isNotBlank) ?: continue
                    add(
                        CachedRecordEntity(
                            partitionKey = partition,
                            tenantId = session.tenantId,
                            userId = session.userId,
                            entityType = entity,
                            recordId = id,
                            payloadJson = row.toString(),
                            syncedAtEpochMs = System.currentTimeMillis(),
                        ),
                    )
                }
            }
            // The fresh rows replace the cached collection before they are mapped, so the mapper
            // always sees the stored payloads.
            dao.replaceCollection(partition, entity, records)
            records.map { mapper(JSONObject(it.payloadJson)) }
        } catch (cause: IOException) {
            val cached = dao.recordsSnapshot(partition, entity)
            // With no cached copy, the original IOException is rethrown.
            if (cached.isEmpty()) throw cause
            cached.map { mapper(JSONObject(it.payloadJson)) }
        }
    }

    // Stores a confirmed invoice locally, enriched with the cached customer or supplier name.
    suspend fun cacheConfirmedInvoice(
        session: NativeSession,
        entity: String,
        invoice: JSONObject,
    ) {
        // Only sales and purchase invoices are accepted. A missing id throws before anything is
        // written.
        require(entity == "sales-invoices" || entity == "purchase-invoices")
        val invoiceId = invoice.optString("id").takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("Confirmed invoice response did not include an id")
        val partnerEntity = if (entity == "sales-invoices") "customers" else "suppliers"
        val partnerIdField = if (entity == "sales-invoices") "customerId" else "supplierId"
        val partnerId = invoice.optString(partnerIdField)
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val database = databaseFor(session.tenantId, session.userId, session.branchId)
        val dao = database.mobileDao()
        // The partner name is read from "fullName" for both customers and suppliers. A missing
        // partner or unreadable payload gives "".
        val partnerName = dao.recordsSnapshot(partition, partnerEntity)
            .firstOrNull { it.recordId == partnerId }
            ?.let { runCatching { JSONObject(it.payloadJson).optString("fullName") }.getOrDefault("") }
            .orEmpty()
        // The response is copied before the name is added, so the caller's object is not changed.
        val enriched = JSONObject(invoice.toString()).apply {
            if (entity == "sales-invoices") put("customerName", partnerName) else put("supplierName", partnerName)
        }
        // The record is appended rather than replacing the collection, so the other cached
        // invoices stay.
        dao.appendRecords(
            listOf(
                CachedRecordEntity(
                    partitionKey = partition,
                    tenantId = session.tenantId,
                    userId = session.userId,
                    entityType = entity,
                    recordId = invoiceId,
                    payloadJson = enriched.toString(),
                    syncedAtEpochMs = System.currentTimeMillis(),
                ),
            ),
        )
    }

    suspend fun submitRoasteryOrder(session: NativeSession, mixing: Boolean, payload: JSONObject, operationId: String): ApiResult {
        requireQaWriteTenant(session)
        // The mixing flag picks the endpoint. The payload and operationId are sent as given.
        return postForSession(session, if (mixing) "/api/mixing-orders" else "/api/production-orders", payload, operationId)
    }

    suspend fun submitInvoice(session: NativeSession, entity: String, payload: JSONObject, operationId: String): ApiResult {
        requireQaWriteTenant(session)
        require(entity == "sales-invoices" || entity == "purchase-invoices")
        // The body's operationId must equal the one sent with the request, so both identify the
        // same operation.
        require(payload.optString("operationId") == operationId)
        return postForSession(session, "/api/$entity", payload, operationId)
    }

    suspend fun recordInvoicePayment(
        session: NativeSession,
        entity: String,
        invoiceId: String,
        payload: JSONObject,
        operationId: String,
    ): ApiResult {
        requireQaWriteTenant(session)
        require(entity == "sales-invoices" || entity == "purchase-invoices")
        // The id must be 1 to 80 letters, digits or hyphens, so "abc/def" is rejected before it
        // reaches the URL path.
        require(invoiceId.matches(Regex("[A-Za-z0-9-]{1,80}")))
        require(payload.optString("operationId") == operationId)
        return postForSession(session, "/api/$entity/$invoiceId/payment", payload, operationId)
    }

    suspend fun recordCustomerDebtPayment(
        session: NativeSession,
        customerId: String,
        payload: JSONObject,
        operationId: String,
    ): ApiResult {
        requireQaWriteTenant(session)
        // Same id rule and operationId check as for invoice payments.
        require(customerId.matches(Regex("[A-Za-z0-9-]{1,80}")))
        require(payload.optString("operationId") == operationId)
        return postForSession(session, "/api/customers/$customerId/debt-payment", payload, operationId)
    }

    suspend fun recordCustomerOpeningBalance(
        session: NativeSession,
        customerId: String,
        payload: JSONObject,
        operationId: String,
    ): ApiResult {
        requireQaWriteTenant(session)
        // Same id rule and operationId check as for debt payments.
        require(customerId.matches(Regex("[A-Za-z0-9-]{1,80}")))
        require(payload.optString("operationId") == operationId)
        return postForSession(session, "/api/customers/$customerId/opening-balance", payload, operationId)
    }

    /**
     * These return raw responses. invoiceCashboxes and invoiceBankAccounts are the caching
     * versions.
     */
    suspend fun paymentCashboxes(session: NativeSession): ApiResult = getForSession(session, "/api/cashboxes")

    suspend fun paymentBankAccounts(session: NativeSession): ApiResult = getForSession(session, "/api/banks")

    suspend fun updateRecord(
        session: NativeSession,
        entity: String,
        id: String,
        payload: JSONObject,
        operationId: String
    ): ApiResult {
        requireQaWriteTenant(session)
        require(entity in setOf("products", "customers", "suppliers"))
        require(Regex("[A-Za-z0-9-]{1,80}").matches(id))
        // Suppliers are updated with PATCH, products and customers with PUT.
        val method = if (entity == "suppliers") "PATCH" else "PUT"
        return requestForSession(
            session,
            method,
            "/api/$entity/$id",
            payload.put("operationId", operationId),
            operationId
        )
    }

    suspend fun detail(
        session: NativeSession,
        entity: String,
        id: String
    ): ApiResult {
        // Only the five listed collections can be read, with the same 1-to-80 character id rule.
        require(entity in setOf("products", "customers", "suppliers", "sales-invoices", "purchase-invoices"))
        require(Regex("[A-Za-z0-9-]{1,80}").matches(id))
        return getForSession(session, "/api/$entity/$id")
    }

    // Returns the id of the queued pending operation.
    suspend fun queueNewPartyDraft(
        session: NativeSession,
        entity: String,
        payload: JSONObject
    ): String {
        requireQaWriteTenant(session)
        require(entity == "customers" || entity == "suppliers") { "Only customer/supplier drafts are allowed offline" }
        // Offline creation is allowed only under the OFFLINE_CREATE capability with the entity's
        // "add" permission. authorizationSnapshot returns null when the cached authorization is
        // missing or older than 24 hours, and mayCreateOfflineDraft decides with that.
        val rule = OfflineOperationRule(OfflineCapability.OFFLINE_CREATE, entity, "add")
        if (!mayCreateOfflineDraft(rule, authorizationSnapshot(session), session.tenantId, session.userId)) {
            throw IllegalArgumentException("لا تملك صلاحية إنشاء هذا السجل دون اتصال")
        }
        val now = System.currentTimeMillis()
        // Three separate UUIDs are made: the returned queue id, the operation id sent with the
        // request, and the new record id, which overwrites any id in the payload.
        val pendingId = UUID.randomUUID().toString()
        val operationId = UUID.randomUUID().toString()
        val body = JSONObject(payload.toString())
            .put("id", UUID.randomUUID().toString())
            .put("operationId", operationId)

        // For example "customers:add" for a customer draft.
        val operationKey = "$entity:add"
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        // The operation and the local record are written in one DAO call. The record carries
        // _localStatus PENDING, so lists can show the draft before it syncs.
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().enqueueDraft(
            PendingOperationEntity(pendingId, partition, session.tenantId, session.userId, session.branchId ?: "", entity, "create", body.getString("id"), operationId, null, null, operationKey, body.toString(), "PENDING", 0, now, now, null, null, null, session.syncGeneration),
            CachedRecordEntity(partition, session.tenantId, session.userId, entity, body.getString("id"), JSONObject(body.toString()).put("_localStatus", "PENDING").toString(), now)
        )
        // Asks the scheduler to sync this account; the operation id is returned rather than the
        // record id.
        NativeSyncScheduler.request(appContext, session.tenantId, session.userId, session.branchId)
        return pendingId
    }

    suspend fun queueSalesInvoiceDraft(
        session: NativeSession,
        payload: JSONObject
    ): String {
        // Without a distribution point, the draft takes the non-vehicle path, with no stock
        // checks.
        return queueSalesInvoiceDraft(session, payload, null)
    }

    suspend fun queueSalesInvoiceDraft(
        session: NativeSession,
        payload: JSONObject,
        distributionPointId: String?,
    ): String {
        requireQaWriteTenant(session)
        // The payload's operationId is required. It becomes both the local operation id and the
        // idempotency key.
        val localOperationId = payload.optString("operationId")
        if (localOperationId.isBlank()) throw OfflineDraftException("معرّف العملية مفقود")
        // A sham_cash payment must name a bank account. Such a draft is stored as REQUIRES_REVIEW
        // and no sync is requested for it.
        val externalShamCash = payload.optString("paymentMethod") == "sham_cash"
        if (externalShamCash) {
            if (payload.optString("bankAccountId").isBlank()) {
                throw OfflineDraftException(
                    "اختر حساب التحويل المهيأ للشركة؛ لم نحفظ دفعة دون وجهة معتمدة",
                )
            }
        }
        // Queueing a sale needs the OFFLINE_QUEUEABLE capability and sales "add" in the cached
        // authorization snapshot.
        val rule = OfflineOperationRule(
            capability = OfflineCapability.OFFLINE_QUEUEABLE,
            permissionModule = "sales",
            permissionAction = "add"
        )
        val snapshot = authorizationSnapshot(session)
        if (!mayCreateOfflineDraft(rule, snapshot, session.tenantId, session.userId)) {
            throw OfflineDraftException("تعذر التحقق من صلاحية البيع المحفوظة؛ اتصل بالإنترنت وأعد المحاولة")
        }
        val now = System.currentTimeMillis()
        val clientOperationId = payload.getString("operationId")
        // The local invoice id gets a "local-invoice-" prefix, separate from the operation id.
        val localInvoiceId = "local-invoice-${UUID.randomUUID()}"
        val accountPartition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        val draft = JSONObject(payload.toString())
        val warehouseId = draft.optString("warehouseId")
        val storedStock: List<CachedRecordEntity>
        // On this path the stock rows are not checked for age, identity or quantity; they only
        // supply product names and units for the lines.
        if (distributionPointId == null) {
            // Without a vehicle distribution point the cached product list is used as-is.
            storedStock = dao.recordsSnapshot(accountPartition, ProductQuery(warehouseId = warehouseId).cacheKey())
                .ifEmpty { dao.recordsSnapshot(accountPartition, "products") }
        } else {
            // A matching point must be in a sales-points row for this tenant and user, at most 24
            // hours old, with the given id. It must also be active (missing counts as active), be
            // of vehicle type, belong to this warehouse and be authorized for the current user.
            val hasVehicleDistributionPoint = dao.recordsSnapshot(accountPartition, "sales-points").any { record ->
                val age = now - record.syncedAtEpochMs
                if (record.tenantId != session.tenantId || record.userId != session.userId ||
                    age !in 0L..ACCOUNT_SCOPED_TTL_MS
                ) return@any false
                val point = runCatching { JSONObject(record.payloadJson) }.getOrNull()
                    ?: return@any false
                record.recordId == distributionPointId &&
                    point.optBoolean("isActive", true) &&
                    point.optString("pointType") == "vehicle" &&
                    point.optString("warehouseId") == warehouseId &&
                    point.optBoolean("authorizedForCurrentUser", false)
            }
            val vehicleAuthorization = authorizationSnapshot(session)
            // The final decision also takes the workspace scope, the accessible warehouses and the
            // result of the point check above.
            if (!mayQueueVehicleSale(
                    authorization = vehicleAuthorization,
                    tenantId = session.tenantId,
                    userId = session.userId,
                    warehouseId = warehouseId,
                    scopeResolved = session.mobileWorkspaceScopeResolved,
                    accessibleWarehouseIds = session.mobileWorkspaceAccessibleWarehouseIds,
                    hasCachedAssignedVehicle = hasVehicleDistributionPoint,
                    nowEpochMs = now,
                )
            ) {
                throw OfflineDraftException("تعذر التحقق من صلاحية المسار والمستودع المحفوظة؛ اتصل بالإنترنت وأعد المزامنة")
            }
            // The vehicle's warehouse must be cached for this tenant and user and be at most 24
            // hours old.
            val warehouseRecord = dao.recordsSnapshot(accountPartition, "invoice-warehouses")
                .firstOrNull { it.recordId == warehouseId && it.tenantId == session.tenantId && it.userId == session.userId }
                ?: throw OfflineDraftException("مستودع المركبة غير موجود في بيانات الفرع المحفوظة")
            val warehouseAge = now - warehouseRecord.syncedAtEpochMs
            if (warehouseAge !in 0L..ACCOUNT_SCOPED_TTL_MS) {
                throw OfflineDraftException("بيانات مستودع المركبة قديمة؛ اتصل بالإنترنت قبل تسجيل البيع")
            }
            val stockQuery = ProductQuery(warehouseId = warehouseId)
            // Only stock rows for this identity at most 24 hours old count. A row synced 25 hours
            // ago is dropped, and if none remain the sale is refused.
            storedStock = dao.recordsSnapshot(accountPartition, stockQuery.cacheKey())
                .filter { record ->
                    val age = now - record.syncedAtEpochMs
                    record.tenantId == session.tenantId && record.userId == session.userId &&
                        age in 0L..ACCOUNT_SCOPED_TTL_MS
                }
            if (storedStock.isEmpty()) {
                throw OfflineDraftException("لم تُحفظ لقطة حديثة لمخزون المركبة؛ اتصل بالإنترنت")
            }
            val productVersions = storedStock.associateBy { it.recordId }
            // Every queued sales-invoice create in the partition yields a reservation, with its
            // status and update time. projectedVehicleStock decides which of them reduce stock.
            val pendingReservations = dao.operationsSnapshot(accountPartition)
                .asSequence()
                .filter { it.entityType == "sales-invoices" && it.operationType == "create" }
                .mapNotNull { operation -> salesInvoiceReservation(operation) }
                .toList()
            val lines = draft.optJSONArray("lines")
                ?: throw OfflineDraftException("أضف صنفًا واحدًا على الأقل")
            // Quantities are summed per product before checking. Two lines of P1 with 2 and 3 are
            // checked once, as 5.
            val groupedQuantities = LinkedHashMap<String, BigDecimal>()
            for (index in 0 until lines.length()) {
                val line = lines.optJSONObject(index)
                    ?: throw OfflineDraftException("بيانات أحد الأصناف غير صالحة")
                val productId = line.optString("productId")
                val quantity = line.optString("quantity").toBigDecimalOrNull()
                    ?: throw OfflineDraftException("كمية أحد الأصناف غير صالحة")
                // A blank product or a zero or negative quantity fails the whole draft.
                if (productId.isBlank() || quantity.signum() <= 0) {
                    throw OfflineDraftException("أدخل صنفًا وكمية موجبة لكل بند")
                }
                groupedQuantities[productId] = (groupedQuantities[productId]
                    ?: BigDecimal.ZERO).add(quantity)
            }
            groupedQuantities.forEach { (productId, quantity) ->
                val product = productVersions[productId]
                    ?: throw OfflineDraftException("أحد الأصناف غير موجود في لقطة مخزون المركبة")
                val productJson = runCatching { JSONObject(product.payloadJson) }.getOrNull()
                    ?: throw OfflineDraftException("تعذر قراءة لقطة مخزون الصنف")
                // The stock snapshot must carry a readable warehouseStock. Without it the draft is
                // refused rather than treated as zero.
                val baseAvailable = productJson.optString("warehouseStock").toBigDecimalOrNull()
                    ?: throw OfflineDraftException("رصيد الصنف غير صالح؛ اتصل بالإنترنت")
                val projectedAvailable = projectedVehicleStock(
                    serverQuantity = baseAvailable,
                    stockSnapshotAtEpochMs = product.syncedAtEpochMs,
                    warehouseId = warehouseId,
                    productId = productId,
                    reservations = pendingReservations,
                )
                // For example, a projected stock of 4 and a request for 5 is refused, and the
                // message shows 4.
                if (quantity > projectedAvailable) {
                    throw OfflineDraftException(
                        "الكمية تتجاوز الرصيد التقديري المتاح للمركبة (${projectedAvailable.stripTrailingZeros().toPlainString()})؛ يتحقق الخادم مجددًا عند المزامنة",
                    )
                }
            }
        }
        var dependsOnOperationId: String? = null
        // customerId may be the local id of a customer queued offline. It is looked up among that
        // customer's operations.
        val localCustomerId = draft.optString("customerId")
        if (localCustomerId.isNotBlank()) {
            val pendingCustomer = dao.unresolvedOperationForLocalEntity(accountPartition, localCustomerId)
            if (pendingCustomer != null) {
                // The referenced operation must be a customer create; anything else is refused.
                if (pendingCustomer.entityType != "customers" || pendingCustomer.operationType != "create") {
                    throw OfflineDraftException("مرجع العميل المحلي غير صالح")
                }
                when (pendingCustomer.status) {
                    "SYNCED" -> {
                        val customerServerId = pendingCustomer.serverEntityId
                        if (customerServerId.isNullOrBlank()) {
                            throw OfflineDraftException("لم يُحفظ معرّف العميل المؤكد")
                        }
                        // The customer is already confirmed, so the draft carries the server id
                        // and needs no dependency.
                        draft.put("customerId", customerServerId)
                    }
                    "PENDING", "SYNCING" -> dependsOnOperationId = pendingCustomer.localOperationId
                    else -> throw OfflineDraftException("تعذر استخدام العميل المحلي؛ راجع حالة مزامنته أولًا")
                }
            }
        }
        val currency = draft.optString("currency")
        // grandTotal must parse. paidAmount defaults to 0 when it is missing or unreadable.
        val grandTotal = draft.optString("grandTotal").toBigDecimalOrNull()
            ?: throw OfflineDraftException("إجمالي الفاتورة غير صالح")
        val paidAmount = draft.optString("paidAmount").toBigDecimalOrNull() ?: BigDecimal.ZERO
        // Uses the customerId as it now stands, so a confirmed customer is looked up by its server
        // id.
        val customerRecord = dao.recordsSnapshot(accountPartition, "customers")
            .firstOrNull { it.recordId == draft.optString("customerId") }
        val customer = customerRecord?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
        val warehouse = dao.recordsSnapshot(accountPartition, "invoice-warehouses")
            .firstOrNull { it.recordId == warehouseId }
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
        val companySnapshot = dao.recordsSnapshot(accountPartition, "session-context")
            .firstOrNull()
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            ?: JSONObject()
        // Line names and units come from the stock rows chosen above.
        val productRecords = storedStock.associateBy { it.recordId }
        val lineItems = draft.optJSONArray("lines") ?: JSONArray()
        val lineSnapshots = JSONArray()
        for (index in 0 until lineItems.length()) {
            val line = lineItems.optJSONObject(index) ?: continue
            val product = productRecords[line.optString("productId")]
                ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            val quantity = line.optString("quantity").toBigDecimalOrNull() ?: BigDecimal.ZERO
            val unitPrice = line.optString("unitPrice").toBigDecimalOrNull() ?: BigDecimal.ZERO
            lineSnapshots.put(
                JSONObject()
                    .put(
                        "productName",
                        line.optString("description").ifBlank { product?.optString("name").orEmpty() },
                    )
                    .put("unit", product?.optString("unit").orEmpty())
                    .put("quantity", quantity.toPlainString())
                    .put("unitPrice", unitPrice.toPlainString())
                    .put("totalAmount", quantity.multiply(unitPrice).toPlainString()),
            )
        }
        // The invoice has the same fields as localSalesInvoicePreview builds, with the reference
        // derived from the operation id. Total 100 and paid 30 give a remainingAmount of 70.
        val invoice = JSONObject()
            .put("id", localInvoiceId)
            .put("invoiceNumber", provisionalInvoiceReference(clientOperationId))
            .put("companyId", session.tenantId)
            .put("customerId", draft.optString("customerId"))
            .put("warehouseId", draft.optString("warehouseId"))
            .put("currency", currency)
            .put("date", draft.optString("date"))
            .put("grandTotal", grandTotal.toPlainString())
            .put("paidAmount", paidAmount.toPlainString())
            .put("paymentMethod", draft.optString("paymentMethod"))
            .put("cashboxId", draft.optString("cashboxId"))
            .put("bankAccountId", draft.optString("bankAccountId"))
            .put("exchangeRate", draft.optString("exchangeRate"))
            .put("salespersonName", session.name)
            .put("notes", draft.optString("notes"))
            .put("remainingAmount", grandTotal.subtract(paidAmount).max(BigDecimal.ZERO).toPlainString())
            .put("status", "local_pending")
            .put("_serverConfirmed", false)
        // Because this has an "invoice" object, localSalesInvoicePreview returns it directly.
        val detail = JSONObject()
            .put("id", localInvoiceId)
            .put("invoice", invoice)
            .put(
                "company",
                JSONObject().apply {
                    put("companyName", companySnapshot.optString("companyName", session.companyName))
                    listOf("commercialName", "logo", "address", "city", "phone", "taxNumber").forEach { key ->
                        val value = companySnapshot.optString(key)
                        if (value.isNotBlank()) put(key, value)
                    }
                    val email = companySnapshot.optString("companyEmail")
                    if (email.isNotBlank()) put("email", email)
                },
            )
            .put(
                "customer",
                customer ?: JSONObject().put("fullName", "عميل محلي بانتظار المزامنة"),
            )
            .put("warehouse", warehouse ?: JSONObject())
            .put("lines", lineSnapshots)
            .put("_localStatus", "PENDING")
            .put("_serverConfirmed", false)
        // The queued payload is the draft, with any resolved customer id. The cached record is the
        // preview-shaped detail under the local invoice id.
        dao.enqueueDraft(
            operation = PendingOperationEntity(
                localOperationId = clientOperationId,
                partitionKey = accountPartition,
                tenantId = session.tenantId,
                userId = session.userId,
                branchId = session.branchId.orEmpty(),
                entityType = "sales-invoices",
                operationType = "create",
                localEntityId = localInvoiceId,
                idempotencyKey = clientOperationId,
                dependencyOperationId = dependsOnOperationId,
                requiredModule = "sales",
                requiredPermission = "sales:add",
                payloadJson = draft.toString(),
                status = if (externalShamCash) "REQUIRES_REVIEW" else "PENDING",
                attempts = 0,
                createdAtEpochMs = now,
                updatedAtEpochMs = now,
                serverEntityId = null,
                lastErrorCode = externalShamCash.takeIf { it }
                    ?.let { "EXTERNAL_PAYMENT_UNVERIFIED" },
                lastErrorMessage = externalShamCash.takeIf { it }?.let {
                    "حُفظ ادعاء تحويل شام كاش للمراجعة فقط؛ لم يُسجل قبضًا أو يُخفّض الدين، ولن يُرسل تلقائيًا دون تحقق"
                },
                syncGeneration = session.syncGeneration,
            ),
            draft = CachedRecordEntity(
                partitionKey = accountPartition,
                tenantId = session.tenantId,
                userId = session.userId,
                entityType = "sales-invoices",
                recordId = localInvoiceId,
                payloadJson = detail.toString(),
                syncedAtEpochMs = now,
            ),
        )
        if (!externalShamCash) {
            NativeSyncScheduler.request(appContext, session.tenantId, session.userId, session.branchId)
        }
        // Returns the local invoice id, whereas queueNewPartyDraft returns its queue id.
        return localInvoiceId
    }

    // Sums the positive line quantities per product of a queued sales invoice.
    internal fun salesInvoiceReservation(operation: PendingOperationEntity): VehicleSaleReservation? {
        // An unreadable payload or one without lines gives null, which mapNotNull in the caller
        // drops.
        val root = runCatching { JSONObject(operation.payloadJson) }.getOrNull() ?: return null
        val lines = root.optJSONArray("lines") ?: return null
        val quantities = LinkedHashMap<String, BigDecimal>()
        for (index in 0 until lines.length()) {
            val line = lines.optJSONObject(index) ?: continue
            val productId = line.optString("productId")
            // Unparsable and non-positive quantities are skipped, so lines of 2, "x" and -1 for
            // one product reserve 2.
            val quantity = line.optString("quantity").toBigDecimalOrNull() ?: continue
            if (productId.isNotBlank() && quantity.signum() > 0) {
                quantities[productId] = (quantities[productId] ?: BigDecimal.ZERO).add(quantity)
            }
        }
        return VehicleSaleReservation(
            warehouseId = root.optString("warehouseId"),
            productQuantities = quantities,
            status = operation.status,
            updatedAtEpochMs = operation.updatedAtEpochMs,
        )
    }

    /**
     * Returns null when no authorization is cached, when it was validated in the future, or when
     * it is more than 24 hours old. A row validated 23 hours ago is used; one validated 25 hours
     * ago is not.
     */
    suspend fun authorizationSnapshot(session: NativeSession): AuthorizationSnapshot? {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        val cached = dao.authorization(partition, session.tenantId, session.userId) ?: return null
        val now = System.currentTimeMillis()
        if (cached.validatedAtEpochMs > now || now - cached.validatedAtEpochMs > MAX_AUTHORIZATION_SNAPSHOT_AGE_MS) return null
        return AuthorizationSnapshot(
            tenantId = cached.tenantId,
            userId = cached.userId,
            validatedAtEpochMs = cached.validatedAtEpochMs,
            enabledModules = JSONObject(cached.enabledModulesJson).keys().asSequence().toSet(),
            permissions = JSONObject(cached.permissionsJson).let { permissions ->
                permissions.keys().asSequence().associateWith { module ->
                    permissions.optJSONArray(module)?.let { actions ->
                        (0 until actions.length()).map(actions::getString).toSet()
                    } ?: emptySet()
                }
            },
        )
    }

    /**
     * First writes the authorization row with the current time as its validation time, then
     * replaces the session-context profile. If asked, and the user may view settings, it then
     * rewrites that profile with company branding. If the branding fetch fails, the plain profile
     * stays.
     */
    private suspend fun cacheAuthorization(
        session: NativeSession,
        refreshBranding: Boolean = true,
        sessionCookieOverride: String? = null,
    ) {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        // Modules are stored as an object of true flags, for example {"sales":true}.
        val enabledModules = JSONObject().apply {
            session.enabledModules.forEach { module -> put(module, true) }
        }
        val permissions = JSONObject().apply {
            session.permissions.forEach { (module, actions) ->
                put(module, org.json.JSONArray(actions.toList()))
            }
        }
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().cacheAuthorization(
            CachedAuthorizationEntity(
                partitionKey = partition,
                tenantId = session.tenantId,
                userId = session.userId,
                branchId = session.branchId.orEmpty(),
                role = session.role,
                industry = session.industry,
                enabledModulesJson = enabledModules.toString(),
                permissionsJson = permissions.toString(),
                validatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        val profile = JSONObject()
            .put("name", session.name)
            .put("email", session.email)
            .put("companyName", session.companyName)
            .put("subscriptionStatus", session.subscriptionStatus)
            .put("subscriptionPlan", session.subscriptionPlan)
            .put("isCompanyOwner", session.isCompanyOwner)
        // The plain profile is written first, so a session-context record exists even when
        // branding is skipped or fails.
        dao.replaceCollection(
            partitionKey = partition,
            entityType = "session-context",
            records = listOf(
                CachedRecordEntity(
                    partitionKey = partition,
                    tenantId = session.tenantId,
                    userId = session.userId,
                    entityType = "session-context",
                    recordId = "profile",
                    payloadJson = profile.toString(),
                    syncedAtEpochMs = System.currentTimeMillis(),
                ),
            ),
        )
        if (refreshBranding && "view" in session.permissions["settings"].orEmpty()) {
            // Any failure of the settings fetch, thrown or unsuccessful, is ignored here.
            runCatching {
                if (sessionCookieOverride == null) {
                    getForSession(session, "/api/settings")
                } else {
                    // During login and restore, the cookie just verified is used instead of a
                    // lookup by identity.
                    api.getWithSessionCookie("/api/settings", sessionCookieOverride)
                }
            }
                .getOrNull()
                ?.takeIf(ApiResult::successful)
                ?.json
                ?.optJSONObject("company")
                ?.let { company ->
                    val branded = JSONObject()
                        .put("name", session.name)
                        .put("email", session.email)
                        .put("companyName", company.optString("companyName", session.companyName))
                        .put("subscriptionStatus", session.subscriptionStatus)
                        .put("subscriptionPlan", session.subscriptionPlan)
                        .put("isCompanyOwner", session.isCompanyOwner)
                    // Only present, non-null branding fields are copied.
                    listOf("commercialName", "logo", "address", "city", "phone", "taxNumber").forEach { key ->
                        if (company.has(key) && !company.isNull(key)) branded.put(key, company.opt(key))
                    }
                    // Stored as companyEmail, because "email" already holds the user's email in
                    // this profile.
                    if (company.has("email") && !company.isNull("email")) branded.put("companyEmail", company.opt("email"))
                    dao.replaceCollection(
                        partitionKey = partition,
                        entityType = "session-context",
                        records = listOf(
                            CachedRecordEntity(
                                partitionKey = partition,
                                tenantId = session.tenantId,
                                userId = session.userId,
                                entityType = "session-context",
                                recordId = "profile",
                                payloadJson = branded.toString(),
                                syncedAtEpochMs = System.currentTimeMillis(),
                            ),
                        ),
                    )
                }
        }
    }

    // Rebuilds the session from the locally cached authorization and session-context records.
    private suspend fun restoreCachedSession(): NativeSession? {
        // An offline start still needs a stored cookie and an active identity.
        if (secrets.readSessionCookie() == null) return null
        val (tenantId, userId, branchId) = secrets.readActiveIdentity() ?: return null
        val partition = accountPartition(tenantId, userId, branchId)
        val dao = databaseFor(tenantId, userId, branchId).mobileDao()
        // Without a cached authorization row there is no offline session. Unlike
        // authorizationSnapshot, no age limit is applied here.
        val authorization = dao.authorization(partition, tenantId, userId) ?: return null
        val enabledModules = JSONObject(authorization.enabledModulesJson)
        val permissions = JSONObject(authorization.permissionsJson)
        val context = databaseFor(tenantId, userId, branchId).mobileDao()
            .recordsSnapshot(partition, "session-context").firstOrNull()?.let {
                JSONObject(it.payloadJson)
            } ?: JSONObject()
        val session = NativeSession(
            tenantId = tenantId,
            userId = userId,
            branchId = branchId.ifBlank { null },
            name = context.optString("name"),
            email = context.optString("email"),
            role = authorization.role,
            industry = authorization.industry,
            enabledModules = enabledModules.keys().asSequence()
                .filter { enabledModules.optBoolean(it) }.toSet(),
            permissions = permissions.keys().asSequence().associateWith { module ->
                permissions.optJSONArray(module)?.let { actions ->
                    (0 until actions.length()).map { actions.getString(it) }.toSet()
                }.orEmpty()
            },
            companyName = context.optString("companyName"),
            subscriptionStatus = context.optString("subscriptionStatus"),
            subscriptionPlan = context.optString("subscriptionPlan"),
            isCompanyOwner = context.optBoolean("isCompanyOwner")
        )
        // The cached workspace is applied only if it belongs to this identity and is at most one
        // day old.
        return cachedMobileWorkspace(session) ?: session
    }

    /**
     * The "user" and "session" objects are required, and getJSONObject throws JSONException if
     * either is missing. Company and subscription default to empty objects.
     */
    private fun parseSession(root: JSONObject): NativeSession {
        val user = root.getJSONObject("user")
        val company = root.optJSONObject("company") ?: JSONObject()
        val session = root.getJSONObject("session")
        val subscription = root.optJSONObject("subscription") ?: JSONObject()

        val modulesJson = session.optJSONObject("permissions") ?: JSONObject()
        // Permissions may be an array or an object of flags. {"sales":["view","add"]} and
        // {"sales":{"view":true,"add":true}} give the same set; a false flag is left out.
        val permissions = modulesJson.keys().asSequence().associateWith { module ->
            when (val value = modulesJson.opt(module)) {
                is JSONArray -> (0 until value.length()).map { value.optString(it) }.toSet()
                is JSONObject -> value.keys().asSequence().filter { value.optBoolean(it) }.toSet()
                else -> emptySet()
            }
        }

        // enabledFeatures is used when present, otherwise enabledModules; with neither, the set is
        // empty.
        val enabled =
            (company.optJSONArray("enabledFeatures") ?: company.optJSONArray("enabledModules"))?.let { array ->
                (0 until array.length()).map { array.optString(it) }.toSet()
            }.orEmpty()

        val parsed = NativeSession(
            tenantId = session.optString("companyId"),
            userId = user.optString("id"),
            branchId = user.optString("branchId").ifBlank { null },
            name = user.optString("fullName"),
            email = user.optString("email"),
            role = session.optString("role"),
            industry = company.optString("industryId", company.optString("businessType")),
            enabledModules = enabled,
            permissions = permissions,
            companyName = company.optString("companyName"),
            subscriptionStatus = subscription.optString("status"),
            subscriptionPlan = subscription.optString("plan"),
            isCompanyOwner = session.optBoolean("isOwner"),
            syncGeneration = company.optInt("syncGeneration", 0).takeIf { it > 0 }
        )
        // A response without a tenant or user id throws IllegalArgumentException, so no partition
        // is ever keyed by an empty identity.
        require(parsed.tenantId.isNotBlank() && parsed.userId.isNotBlank()) {
            "Server session missing tenant/user context"
        }
        return parsed
    }

    /**
     * If the body cannot be read as JSON or has no "error", the message falls back to one that
     * contains the HTTP status.
     */
    private fun errorMessage(result: ApiResult): String = try {
        result.json.optString("error").ifBlank { "تعذر إكمال الطلب (${result.status})" }
    } catch (_: Exception) {
        "تعذر إكمال الطلب (${result.status})"
    }

    /**
     * Replays the partition's queued operations in creation order, as NativeSyncWorker asks.
     * Returns true when some are left to try again later.
     */
    suspend fun replayPendingOperations(tenantId: String, userId: String, branchId: String?): Boolean {
        val partition = accountPartition(tenantId, userId, branchId)
        val dao = databaseFor(tenantId, userId, branchId).mobileDao()
        // This runs before the identity check, so it happens even when nothing is sent afterwards.
        dao.recoverInterruptedSync(partition, System.currentTimeMillis())
        // Nothing is sent without an active session, nor under another account.
        val (activeTenant, activeUser, activeBranch) = secrets.readActiveIdentity() ?: return false
        // A different account leaves the queue alone. A changed branch rejects this partition's
        // queue. Only the same context continues.
        when (syncContextDisposition(tenantId, userId, branchId, activeTenant, activeUser, activeBranch)) {
            SyncContextDisposition.DIFFERENT_ACCOUNT -> return false
            SyncContextDisposition.BRANCH_CHANGED -> {
                dao.rejectPendingOperationsForBranchChange(partition, System.currentTimeMillis())
                return false
            }
            SyncContextDisposition.SAME_CONTEXT -> Unit
        }
        var retry = false
        // Each operation is tried at most once per call. An operation that stays PENDING therefore
        // cannot keep this loop running.
        val tried = HashSet<String>()
        // The queue is read again after each operation, so an invoice held for its customer
        // follows it once the customer is confirmed.
        while (true) {
            val operation = dao.pendingOperations(partition).firstOrNull { it.localOperationId !in tried } ?: break
            val id = operation.localOperationId
            tried += id
            val payload = JSONObject(operation.payloadJson)
            // The dependency is looked up by id in this partition's snapshot and may be absent.
            val dependency = operation.dependencyOperationId?.let { dependencyId ->
                dao.operationsSnapshot(partition).firstOrNull { it.localOperationId == dependencyId }
            }
            if (operation.dependencyOperationId != null) {
                // A confirmed customer's server id goes into this request's payload copy only. A
                // customer still waiting sets retry and skips the invoice. A rejected customer
                // rejects the invoice too.
                when (val reference = resolveLocalCustomerReference(dependency?.entityType, dependency?.operationType, dependency?.status, dependency?.serverEntityId)) {
                    is LocalReferenceResolution.ServerId -> payload.put("customerId", reference.id)
                    LocalReferenceResolution.WaitForDependency -> { retry = true; continue }
                    LocalReferenceResolution.Reject -> {
                        dao.updateOperationResult(id, partition, "REJECTED", null, "DEPENDENCY_REJECTED", "لم يُقبل العميل الذي تعتمد عليه هذه الفاتورة", System.currentTimeMillis())
                        continue
                    }
                }
            }
            // Only a claim that updates exactly one row proceeds, so an operation claimed by
            // another run is skipped.
            if (dao.claimPendingOperation(id, System.currentTimeMillis()) != 1) continue
            val result = try {
                api.postOfflineReplay(operation.toOfflineReplayRequest("/api/${operation.entityType}", payload.toString()))
            } catch (_: SessionBindingMismatchException) {
                dao.pauseOperationsForAuthentication(partition, System.currentTimeMillis())
                return false
            } catch (error: IOException) {
                // A network error puts the operation back to PENDING with code NETWORK, and the
                // run moves on to the next operation.
                dao.updateOperationResult(id, partition, "PENDING", null, "NETWORK", error.message, System.currentTimeMillis())
                retry = true
                continue
            }
            val now = System.currentTimeMillis()
            when (val outcome = replayOutcome(result.status)) {
                OperationState.SYNCED -> {
                    val body = result.json
                    // The record is unwrapped from its envelope key, for example "invoice" for
                    // sales invoices, or the whole body is used when that key holds no object.
                    val record = body.optJSONObject(REPLAY_ENVELOPES.getValue(operation.entityType)) ?: body
                    // If the server returns no id, the local entity id is used for the cached
                    // record.
                    val serverId = record.optString("id").ifBlank { operation.localEntityId }
                    dao.confirmOperation(operation, CachedRecordEntity(partition, tenantId, userId, operation.entityType, serverId, record.toString(), now), now)
                }
                OperationState.REQUIRES_AUTH -> {
                    // The cookie is expired only if it is still the one that got the 401 or 403.
                    // The partition is then paused and the run stops.
                    expireSessionAfterUnauthorizedReplay(result.sessionCookieUsed)
                    dao.pauseOperationsForAuthentication(partition, now)
                    return false
                }
                // A 202 with approvalRequired becomes REQUIRES_REVIEW and sets no retry. Any other
                // pending outcome stays PENDING with its HTTP code and asks to retry.
                OperationState.PENDING -> if (result.status == 202 && result.json.optBoolean("approvalRequired")) {
                    dao.updateOperationResult(id, partition, "REQUIRES_REVIEW", null, "SERVER_APPROVAL_REQUIRED", result.json.optString("message").ifBlank { "الفاتورة بانتظار موافقة الخادم" }, now)
                } else {
                    dao.updateOperationResult(id, partition, "PENDING", null, "HTTP_${result.status}", errorMessage(result), now)
                    retry = true
                }
                else -> dao.updateOperationResult(id, partition, outcome.name, null, "HTTP_${result.status}", errorMessage(result), now)
            }
        }
        return retry
    }

    companion object {
        /**
         * Shared by every repository instance in the process and keyed by database file path.
         */
        private val databases = ConcurrentHashMap<String, MobileDatabase>()
        /**
         * Maps a replayed entity type to the key that wraps its record in the server's reply.
         */
        private val REPLAY_ENVELOPES = mapOf("customers" to "customer", "suppliers" to "supplier", "sales-invoices" to "invoice")
        private const val MOBILE_PAGE_SIZE = 100

        /**
         * Default upper bound on records that refreshAllPages loads for one collection.
         */
        private const val MAX_PICKER_RECORDS = 10_000

        private const val MAX_OFFLINE_AUTH_AGE_MS = 24 * 60 * 60_000L

        const val MAX_OFFLINE_SNAPSHOT_AGE_MS = 24 * 60 * 60_000L
        private const val MOBILE_WORKSPACE_ENTITY = "mobile-workspace"
        /**
         * 24 hours, that is 86,400,000 ms.
         */
        private const val MOBILE_WORKSPACE_TTL_MS = 24L * 60L * 60L * 1000L
        private const val DASHBOARD_ENTITY = "dashboard"
        /**
         * Rows requested per page by refresh.
         */
        private const val PAGE_SIZE = 100
        /**
         * 24-hour freshness window for the vehicle point, warehouse and stock rows used when
         * queueing vehicle sales.
         */
        private const val ACCOUNT_SCOPED_TTL_MS = 24L * 60L * 60L * 1_000L
        /**
         * 24-hour limit after which authorizationSnapshot returns null.
         */
        private const val MAX_AUTHORIZATION_SNAPSHOT_AGE_MS = 24L * 60L * 60L * 1000L
    }
}
