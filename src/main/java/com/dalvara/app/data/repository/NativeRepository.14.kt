package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedAuthorizationEntity
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.remote.ShamelApiClient
import com.dalvara.app.domain.sync.AuthorizationSnapshot
import com.dalvara.app.domain.sync.VehicleSaleReservation
import java.math.BigDecimal
import org.json.JSONObject

class NativeRepository(
    private val api: ShamelApiClient,
) {
    companion object {
        /**
         * 24 h = 86,400,000 ms.
         */
        private const val MAX_AUTHORIZATION_SNAPSHOT_AGE_MS = 24L * 60L * 60L * 1000L
    }

    // Sums the positive line quantities per product of a queued sales invoice.
    private fun salesInvoiceReservation(operation: PendingOperationEntity): VehicleSaleReservation? {
        // A malformed payload or a missing "lines" array gives null, not an empty reservation.
        val root = runCatching { JSONObject(operation.payloadJson) }.getOrNull() ?: return null
        val lines = root.optJSONArray("lines") ?: return null
        // Keeps products in the order they first appear in the invoice.
        val quantities = LinkedHashMap<String, BigDecimal>()
        for (index in 0 until lines.length()) {
            val line = lines.optJSONObject(index) ?: continue
            val productId = line.optString("productId")
            // Lines with an unparsable quantity are skipped. So are lines with a blank product or
            // a quantity of zero or less. Repeated products are summed: lines of 2 and 1.5 for one
            // product give 3.5.
            val quantity = line.optString("quantity").toBigDecimalOrNull() ?: continue
            if (productId.isNotBlank() && quantity.signum() > 0) {
                quantities[productId] = (quantities[productId] ?: BigDecimal.ZERO).add(quantity)
            }
        }
        return VehicleSaleReservation(
            warehouseId = root.optString("warehouseId"),
            quantities = quantities,
            status = operation.status,
            updatedAtEpochMs = operation.updatedAtEpochMs,
        )
    }

    suspend fun authorizationSnapshot(session: NativeSession): AuthorizationSnapshot? {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        val cached = dao.authorization(partition, session.tenantId, session.userId) ?: return null
        val now = System.currentTimeMillis()
        // A validation time in the future (clock moved back) or older than 24 hours voids the
        // snapshot. The caller then gets null, the same result as having nothing cached.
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

    private suspend fun cacheAuthorization(
        session: NativeSession,
        refreshBranding: Boolean = true,
        sessionCookieOverride: String? = null,
    ) {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        // Only the keys matter; the reader takes the key set and ignores the true values.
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
                accountId = partition,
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
        // The plain profile is written first so one exists even when branding is skipped or fails.
        // A successful branding fetch replaces it under the same collection and record id.
        dao.replaceCollection(
            accountId = partition,
            collectionKey = "session-context",
            records = listOf(
                CachedRecordEntity(
                    accountId = partition,
                    tenantId = session.tenantId,
                    userId = session.userId,
                    collectionKey = "session-context",
                    recordId = "profile",
                    payloadJson = profile.toString(),
                    syncedAtEpochMs = System.currentTimeMillis(),
                ),
            ),
        )
        // Branding is fetched only when this call allows it and the session has "view" on
        // "settings". Exceptions and unsuccessful results are dropped, so the plain profile
        // written above stays in place.
        if (refreshBranding && "view" in session.permissions["settings"].orEmpty()) {
            runCatching {
                if (sessionCookieOverride == null) {
                    getForSession(session, "/api/settings")
                } else {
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
                    // Absent or JSON-null company fields are left out rather than stored as null.
                    listOf("commercialName", "logo", "address", "city", "phone", "taxNumber").forEach { key ->
                        if (company.has(key) && !company.isNull(key)) branded.put(key, company.opt(key))
                    }
                    // The company address goes under "companyEmail" so it does not overwrite the
                    // user's own "email".
                    if (company.has("email") && !company.isNull("email")) branded.put("companyEmail", company.opt("email"))
                    dao.replaceCollection(
                        accountId = partition,
                        collectionKey = "session-context",
                        records = listOf(
                            CachedRecordEntity(
                                accountId = partition,
                                tenantId = session.tenantId,
                                userId = session.userId,
                                collectionKey = "session-context",
                                recordId = "profile",
                                payloadJson = branded.toString(),
                                syncedAtEpochMs = System.currentTimeMillis(),
                            ),
                        ),
                    )
                }
        }
    }

}
