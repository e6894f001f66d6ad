package com.dalvara.app.data.repository

import android.content.Context
import com.dalvara.app.data.local.MobileDatabase
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.remote.SessionBindingMismatchException
import com.dalvara.app.data.remote.ShamelApiClient
import com.dalvara.app.data.security.EncryptedSecretStore
import com.dalvara.app.domain.security.QaTenantWritePolicy
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class NativeRepository(context: Context) {
    val api = ShamelApiClient(context)
    private val appContext = context.applicationContext
    private val secrets = EncryptedSecretStore(context)
    private val databases = ConcurrentHashMap<String, MobileDatabase>()

    private fun requireQaWriteTenant(session: NativeSession) {
        // Throws IllegalStateException with this message whenever the policy refuses the session's
        // tenant and user.
        check(QaTenantWritePolicy.allows(false, "", "", session.tenantId, session.userId)) {
            "هذا الإصدار التجريبي مقفل للكتابة حتى يتم التحقق من شركة QA المعزولة"
        }
    }

    private fun databaseFor(tenantId: String, userId: String, branchId: String? = null): MobileDatabase {
        val partition = accountPartition(tenantId, userId, branchId)
        // The map lookup and the open-and-insert must happen as one step, so two callers can never
        // open the same partition's database twice.
        synchronized(databases) {
            return databases[partition]
                ?: MobileDatabase.open(appContext, partition, secrets).also { databases[partition] = it }
        }
    }

    private suspend fun getForSession(session: NativeSession, path: String): ApiResult =
        api.getForIdentity(path, session.tenantId, session.userId, session.branchId)

    /**
     * Writes carry the session's syncGeneration, while getForSession sends only the identity.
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

    suspend fun login(email: String, password: String): NativeSession {
        val loginResult = api.login(email, password)
        if (!loginResult.successful) throw ApiException(loginResult.status, errorMessage(loginResult))
        val authenticatedSessionCookie = loginResult.capturedSessionCookie
            ?: throw ApiException(401, "تعذر التحقق من جلسة الدخول؛ أعد المحاولة")
        val me = api.getWithSessionCookie("/api/auth/me", authenticatedSessionCookie)
        if (!me.successful) throw ApiException(me.status, errorMessage(me))
        val parsedSession = parseSession(me.json)
        secrets.saveAuthenticatedSession(
            authenticatedSessionCookie,
            parsedSession.tenantId,
            parsedSession.userId,
            parsedSession.branchId,
        )
        val verifiedSession = refreshMobileWorkspace(parsedSession, authenticatedSessionCookie)
        // The refresh suspends, so the stored cookie for this identity is checked again. If it no
        // longer matches the one just authenticated, the login is abandoned.
        if (secrets.readSessionCookieFor(
                verifiedSession.tenantId,
                verifiedSession.userId,
                verifiedSession.branchId,
            ) != authenticatedSessionCookie
        ) {
            throw SessionBindingMismatchException()
        }
        cacheAuthorization(verifiedSession, sessionCookie = authenticatedSessionCookie)
        // This check repeats after caching, because cacheAuthorization also runs between reads of
        // the store.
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
        // Queued operations resume only after both binding checks have passed for this exact
        // partition.
        dao.resumeOperationsAfterAuthentication(partition, System.currentTimeMillis())
        return verifiedSession
    }

    suspend fun restoreSession(): NativeSession? {
        // Restoring needs both an active identity and a stored cookie. If either is missing, there
        // is no session.
        val active = secrets.readActiveIdentity() ?: return null
        val backendCookie = secrets.readSessionCookie() ?: return null
        val me = try {
            api.getForAccount("/api/auth/me", active.first, active.second)
        } catch (e: IOException) {
            // A network failure falls back to the cached session instead of signing out.
            return restoreCachedSession()
        }
        if (me.status == 401 || me.status == 403) {
            // Only the cookie that was actually rejected is expired, so a newer cookie saved
            // meanwhile survives.
            secrets.expireSessionCookieIfMatches(me.sessionCookieUsed)
            return null
        }
        if (!me.successful) throw ApiException(me.status, errorMessage(me))
        val parsedSession = parseSession(me.json)
        // The verified identity must bind to the cookie the server accepted; a refusal aborts the
        // restore.
        if (!secrets.bindVerifiedIdentity(
                me.sessionCookieUsed,
                parsedSession.tenantId,
                parsedSession.userId,
                parsedSession.branchId,
            )
        ) {
            throw SessionBindingMismatchException()
        }
        val verifiedSession = refreshMobileWorkspace(parsedSession, me.sessionCookieUsed)
        if (secrets.readSessionCookieFor(
                verifiedSession.tenantId,
                verifiedSession.userId,
                verifiedSession.branchId,
            ) != me.sessionCookieUsed
        ) {
            throw SessionBindingMismatchException()
        }
        cacheAuthorization(verifiedSession, sessionCookie = me.sessionCookieUsed)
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

    suspend fun logout(session: NativeSession) {
        api.logout(session.tenantId, session.userId, session.branchId)
    }

    companion object {
        private const val MOBILE_PAGE_SIZE = 100

        private const val MAX_PICKER_RECORDS = 10_000

        /**
         * 24 × 60 × 60,000 = 86,400,000 ms, which is one day.
         */
        private const val MAX_OFFLINE_AUTH_AGE_MS = 24 * 60 * 60_000L

        const val MAX_OFFLINE_SNAPSHOT_AGE_MS = 24 * 60 * 60_000L
    }

}
