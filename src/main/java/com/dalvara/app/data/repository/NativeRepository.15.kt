package com.dalvara.app.data.repository

import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.security.EncryptedSecretStore
import org.json.JSONArray
import org.json.JSONObject

class NativeRepository(
    private val secrets: EncryptedSecretStore
) {
    // Rebuilds the session from the locally cached authorization and session-context records.
    private suspend fun restoreCachedSession(): NativeSession? {
        // Without a stored session cookie, nothing is restored even if an identity is cached.
        if (secrets.readSessionCookie() == null) return null
        val (tenantId, userId, branchId) = secrets.readActiveIdentity() ?: return null
        val partition = accountPartition(tenantId, userId, branchId)
        val dao = databaseFor(tenantId, userId, branchId).mobileDao()
        val authorization = dao.authorization(partition, tenantId, userId) ?: return null
        val enabledModules = JSONObject(authorization.enabledModulesJson)
        val permissions = JSONObject(authorization.permissionsJson)
        // A missing session-context record becomes an empty object, so name, email, company and
        // subscription read as "" and isOwner as false.
        val context = databaseFor(tenantId, userId, branchId).mobileDao()
            .recordsSnapshot(partition, "session-context").firstOrNull()?.let {
                JSONObject(it.payloadJson)
            } ?: JSONObject()
        val session = NativeSession(
            tenantId = tenantId,
            userId = userId,
            branchId = branchId.ifBlank { null },
            userName = context.optString("name"),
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
            isOwner = context.optBoolean("isCompanyOwner")
        )
        // A cached workspace wins when present; otherwise the bare rebuilt session is returned.
        return cachedMobileWorkspace(session) ?: session
    }

    private fun parseSession(root: JSONObject): NativeSession {
        // getJSONObject throws when "user" or "session" is absent, but company and subscription
        // may be missing.
        val user = root.getJSONObject("user")
        val company = root.optJSONObject("company") ?: JSONObject()
        val session = root.getJSONObject("session")
        val subscription = root.optJSONObject("subscription") ?: JSONObject()

        val modulesJson = session.optJSONObject("permissions") ?: JSONObject()
        // Each module's permissions may be an array of action names or an object of flags where
        // only true keys count. Any other value keeps the module key with an empty set.
        val permissions = modulesJson.keys().asSequence().associateWith { module ->
            when (val value = modulesJson.opt(module)) {
                is JSONArray -> (0 until value.length()).map { value.optString(it) }.toSet()
                is JSONObject -> value.keys().asSequence().filter { value.optBoolean(it) }.toSet()
                else -> emptySet()
            }
        }

        // enabledFeatures takes precedence over enabledModules. If neither is present, the set is
        // empty.
        val enabled =
            (company.optJSONArray("enabledFeatures") ?: company.optJSONArray("enabledModules"))?.let { array ->
                (0 until array.length()).map { array.optString(it) }.toSet()
            }.orEmpty()

        // Missing or non-positive syncGeneration becomes null, and a blank branchId becomes null.
        val parsed = NativeSession(
            tenantId = session.optString("companyId"),
            userId = user.optString("id"),
            branchId = user.optString("branchId").ifBlank { null },
            userName = user.optString("fullName"),
            email = user.optString("email"),
            role = session.optString("role"),
            industry = company.optString("industryId", company.optString("businessType")),
            enabledModules = enabled,
            permissions = permissions,
            companyName = company.optString("companyName"),
            subscriptionStatus = subscription.optString("status"),
            subscriptionPlan = subscription.optString("plan"),
            isOwner = session.optBoolean("isOwner"),
            syncGeneration = company.optInt("syncGeneration", 0).takeIf { it > 0 }
        )
        // Throws IllegalArgumentException when companyId or user id is missing or blank.
        require(parsed.tenantId.isNotBlank() && parsed.userId.isNotBlank()) {
            "Server session missing tenant/user context"
        }
        return parsed
    }

    /**
     * Falls back to the status-based message when the body has no error text or cannot be read.
     */
    private fun errorMessage(result: ApiResult): String = try {
        result.json.optString("error").ifBlank { "تعذر إكمال الطلب (${result.status})" }
    } catch (_: Exception) {
        "تعذر إكمال الطلب (${result.status})"
    }

    companion object
}
