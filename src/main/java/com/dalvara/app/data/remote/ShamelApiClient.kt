/*
 * Sends JSON requests over HttpURLConnection to one fixed API origin and returns each status, body
 * and sanitized header values as an ApiResult. The public methods are thin wrappers that only set
 * flags on the internal request function. That function checks the path and the flag combination,
 * picks a session cookie through resolveSessionCookie, adds sync and mutation headers, and reads
 * the response. Cookies come from EncryptedSecretStore. Login asks request to capture a new cookie
 * from Set-Cookie, while logout reads one cookie and then expires exactly that cookie whatever the
 * network outcome. The top-level helpers filter response headers before they are stored.
 */
package com.dalvara.app.data.remote

import android.content.Context
import com.dalvara.app.data.security.EncryptedSecretStore
import com.dalvara.app.data.security.SessionAccountBinding
import com.dalvara.app.data.security.SessionIdentityBinding
import com.dalvara.app.domain.sync.OfflineReplayRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShamelApiClient(
    context: Context,
    private val secrets: EncryptedSecretStore = EncryptedSecretStore(context)
) {
    /**
     * The base URL is checked once at construction, so a rejected origin makes the constructor
     * throw IllegalArgumentException instead of failing on a later request.
     */
    private val base = URL("https://www.sample-erp.example").also { configuredBase ->
        require(isAllowedShamelApiOrigin(configuredBase, false)) {
            "Native API host must be an approved Shamel HTTPS origin or isolated QA origin"
        }
    }

    /**
     * The email is trimmed but the password is sent as given. No stored cookie is attached, and
     * only a 2xx response hands back its erp_session cookie through capturedSessionCookie.
     */
    suspend fun login(email: String, password: String): ApiResult = request(
        method = "POST",
        path = "/api/auth/login",
        json = JSONObject().put("email", email.trim()).put("password", password),
        includeSession = false,
        captureSession = true
    )

    /**
     * Attaches the current stored cookie, because includeSession keeps its default of true.
     */
    suspend fun get(path: String): ApiResult = request("GET", path)
    /**
     * Uses only the cookie stored for this tenant, user and branch. If none exists,
     * resolveSessionCookie throws SessionBindingMismatchException instead of sending the request
     * without a cookie.
     */
    suspend fun getForIdentity(
        path: String,
        tenantId: String,
        userId: String,
        branchId: String?
    ): ApiResult = request(
        "GET",
        path,
        includeSession = false,
        expectedSessionIdentity = SessionIdentityBinding.from(tenantId, userId, branchId)
    )

    /**
     * request accepts an account-only binding just for /api/auth/me, so any other path fails its
     * require check.
     */
    suspend fun getForAccount(path: String, tenantId: String, userId: String): ApiResult =
        request("GET", path, includeSession = false, expectedAccountIdentity = SessionAccountBinding(tenantId, userId))

    /**
     * The supplied cookie replaces any stored one. It is allowed only on three validation paths
     * and must still pass the erp_session format check.
     */
    suspend fun getWithSessionCookie(path: String, sessionCookie: String): ApiResult =
        request("GET", path, includeSession = false, sessionCookieOverride = sessionCookie)
    suspend fun post(path: String, json: JSONObject?, idempotencyKey: String? = null): ApiResult = request("POST", path, json, idempotencyKey = idempotencyKey)

    /**
     * A syncGeneration becomes a header only when it is above zero, because the path is never
     * under /api/auth/ here.
     */
    suspend fun postForIdentity(
        path: String,
        json: JSONObject?,
        idempotencyKey: String?,
        tenantId: String,
        userId: String,
        branchId: String?,
        syncGeneration: Int?
    ): ApiResult = request(
        "POST",
        path,
        json,
        includeSession = false,
        idempotencyKey = idempotencyKey,
        expectedSessionIdentity = SessionIdentityBinding.from(tenantId, userId, branchId),
        sessionSyncGeneration = syncGeneration
    )

    /**
     * Same binding as postForIdentity, but for any method. Sync headers still appear only for
     * POST, PUT, PATCH or DELETE.
     */
    suspend fun requestForIdentity(
        method: String,
        path: String,
        json: JSONObject?,
        idempotencyKey: String?,
        tenantId: String,
        userId: String,
        branchId: String?,
        syncGeneration: Int?
    ): ApiResult = request(
        method,
        path,
        json,
        includeSession = false,
        idempotencyKey = idempotencyKey,
        expectedSessionIdentity = SessionIdentityBinding.from(tenantId, userId, branchId),
        sessionSyncGeneration = syncGeneration
    )

    suspend fun postOfflineReplay(replay: OfflineReplayRequest): ApiResult {
        // An invalid stored payload throws JSONException here, before any request is made.
        val payload = JSONObject(replay.payloadJson)
        require(
            replay.operationId.isNotBlank() &&
                replay.operationId == replay.idempotencyKey
        ) { "Offline replay operation identity is inconsistent" }
        // optString returns an empty string for a missing field, and operationId was already
        // checked to be non-blank, so a body without operationId fails this check.
        require(
            payload.optString("operationId") == replay.operationId
        ) { "Offline replay body does not match its durable operation identity" }
        // Because expectedSessionIdentity is set, resolveSessionCookie uses the identity-bound
        // cookie even though includeSession stays true.
        return request(
            method = "POST",
            path = replay.path,
            json = payload,
            idempotencyKey = replay.idempotencyKey,
            offlineReplay = true,
            queuedSyncGeneration = replay.syncGeneration,
            expectedSessionIdentity = SessionIdentityBinding.from(
                replay.tenantId,
                replay.userId,
                replay.branchId
            ),
            expectedBranchId = replay.branchId
        )
    }

    suspend fun logout(tenantId: String, userId: String, branchId: String?) {
        // With no stored cookie for this identity, logout returns without contacting the server.
        val sessionCookie = secrets.readSessionCookieFor(tenantId, userId, branchId) ?: return
        try {
            // Only IOException is swallowed. Other exceptions, such as a binding mismatch, still
            // propagate, but only after the finally block has run.
            request(
                method = "POST",
                path = "/api/auth/logout",
                includeSession = false,
                captureSession = false,
                expectedSessionIdentity = SessionIdentityBinding.from(tenantId, userId, branchId)
            )
        } catch (_: IOException) {
            // A failed network revocation still expires the local cookie.
        } finally {
            // Expire only the cookie that was read above.
            secrets.expireSessionCookieIfMatches(sessionCookie)
        }
    }

    internal suspend fun request(
        method: String,
        path: String,
        json: JSONObject? = null,
        includeSession: Boolean = true,
        captureSession: Boolean = false,
        idempotencyKey: String? = null,
        offlineReplay: Boolean = false,
        queuedSyncGeneration: Int? = null,
        sessionCookieOverride: String? = null,
        expectedSessionIdentity: SessionIdentityBinding? = null,
        expectedAccountIdentity: SessionAccountBinding? = null,
        expectedBranchId: String? = null,
        sessionSyncGeneration: Int? = null
    ): ApiResult = withContext(Dispatchers.IO) {
        // Only paths under /api/ are accepted, and any backslash is rejected before URL
        // resolution.
        require(path.startsWith("/api/") && !path.startsWith("//") && !path.contains("\\"))
        // A caller may choose at most one cookie source: an identity binding, an account binding
        // or an override.
        require(expectedSessionIdentity == null || expectedAccountIdentity == null)
        require(sessionCookieOverride == null || (expectedSessionIdentity == null && expectedAccountIdentity == null))
        require(expectedAccountIdentity == null || path == "/api/auth/me") {
            "Account-only session lookup is restricted to identity refresh"
        }
        require(
            sessionCookieOverride == null ||
                path in setOf("/api/auth/me", "/api/mobile/workspace", "/api/settings")
        ) { "A staged login cookie may only be used for identity and workspace validation" }
        val url = URL(base, path)
        // An origin mismatch fails the call before any connection is opened.
        require(isSameOriginApiTarget(base, url)) { "Cross-origin API request blocked" }
        val sessionCookie = resolveSessionCookie(
            sessionCookieOverride = sessionCookieOverride,
            expectedSessionIdentity = expectedSessionIdentity,
            expectedAccountIdentity = expectedAccountIdentity,
            includeSession = includeSession,
            readCurrentCookie = secrets::readSessionCookie,
            readCookieForIdentity = { secrets.readSessionCookieFor(it.tenantId, it.userId, it.branchId) },
            readCookieForAccount = { secrets.readSessionCookieForAccount(it.tenantId, it.userId) }
        )

        val connection = (url.openConnection() as HttpURLConnection).apply {
            this.requestMethod = method
            connectTimeout = 15_000
            readTimeout = 25_000
            // Redirects are not followed, so a 3xx response comes back as its own status and body.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json")
            // The mutation headers are added only when shouldAttachMutationOrigin allows it, and
            // that check is told whether a cookie will be sent.
            if (shouldAttachMutationOrigin(method, path, sessionCookie != null)) {
                sameOriginMutationHeaders(base, method, false).forEach { (name, value) ->
                    setRequestProperty(name, value)
                }
            }
            sessionCookie?.let { setRequestProperty("Cookie", it) }
            idempotencyKey?.let { setRequestProperty("Idempotency-Key", it) }
            // The method is uppercased only for this comparison, so a lowercase "post" still gets
            // sync headers.
            if (
                method.uppercase() in setOf("POST", "PUT", "PATCH", "DELETE") &&
                !path.startsWith("/api/auth/")
            ) {
                if (offlineReplay) {
                    // Replays carry the queued generation and the expected branch.
                    setRequestProperty("X-Shamel-Offline-Sync", "1")
                    // A null or non-positive queued generation leaves the header out.
                    queuedSyncGeneration?.takeIf { generation -> generation > 0 }?.let { generation ->
                        setRequestProperty("X-Shamel-Sync-Generation", generation.toString())
                    }
                    // A null or blank branch is sent as the unassigned marker, so " " becomes
                    // __shamel_unassigned_branch__.
                    setRequestProperty("X-Shamel-Expected-Branch", expectedOfflineBranchHeader(expectedBranchId))
                } else {
                    // Live submissions carry the current session generation.
                    sessionSyncGeneration?.takeIf { it > 0 }?.let { generation ->
                        setRequestProperty("X-Shamel-Sync-Generation", generation.toString())
                    }
                }
            }
            if (json != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            // The body is written before responseCode is read, because reading the code completes
            // the request.
            json?.let { body -> connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
            val code = connection.responseCode
            // Codes 200 to 399 are read from inputStream. Any other code uses errorStream, which
            // may be null and then yields an empty body.
            val stream = if (code in 200..399) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A cookie is extracted from every response, but it is kept only for capture requests
            // with a 2xx status.
            val forwardedCookie = extractSessionCookie(connection.headerFields)
            ApiResult(
                status = code,
                body = text,
                capturedSessionCookie = if (captureSession && code in 200..299) forwardedCookie else null,
                sessionCookieUsed = sessionCookie,
                serverTiming = safeServerTiming(connection.getHeaderField("Server-Timing")),
                diagnosticRequestId = safeDiagnosticRequestId(
                    connection.getHeaderField("x-vercel-id") ?: connection.getHeaderField("x-request-id")
                )
            )
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            connection.disconnect()
        }
    }
}

internal const val UNASSIGNED_BRANCH_MARKER = "__shamel_unassigned_branch__"
/**
 * Accepts comma-joined name;dur=digits entries without spaces. "db;dur=12,app;dur=340" passes, but
 * "db;dur=12, app;dur=3" fails and the whole header is dropped.
 */
private val serverTimingPattern =
    Regex("^[A-Za-z][A-Za-z0-9_-]*;dur=[0-9]{1,6}(?:,[A-Za-z][A-Za-z0-9_-]*;dur=[0-9]{1,6})*$")

/**
 * The order of precedence is override, then identity binding, then account binding, then the
 * current cookie only if includeSession is set, else no cookie. Missing bound cookies throw
 * instead of falling through.
 */
@Throws(SessionBindingMismatchException::class)
internal fun resolveSessionCookie(
    sessionCookieOverride: String?,
    expectedSessionIdentity: SessionIdentityBinding?,
    expectedAccountIdentity: SessionAccountBinding?,
    includeSession: Boolean,
    readCurrentCookie: () -> String?,
    readCookieForIdentity: (SessionIdentityBinding) -> String?,
    readCookieForAccount: (SessionAccountBinding) -> String?
): String? {
    require(expectedSessionIdentity == null || expectedAccountIdentity == null)
    require(sessionCookieOverride == null || (expectedSessionIdentity == null && expectedAccountIdentity == null))
    val cookie = sessionCookieOverride ?: when {
        expectedSessionIdentity != null ->
            readCookieForIdentity(expectedSessionIdentity) ?: throw SessionBindingMismatchException()
        expectedAccountIdentity != null ->
            readCookieForAccount(expectedAccountIdentity) ?: throw SessionBindingMismatchException()
        includeSession -> readCurrentCookie()
        else -> null
    }
    // A cookie from any source in the wrong format throws IllegalArgumentException rather than
    // being sent.
    require(cookie == null || validSessionCookie(cookie))
    return cookie
}

/**
 * Only a bare name=value pair matches. "erp_session=abc.123" passes, while "erp_session=abc;
 * Path=/" fails.
 */
private fun validSessionCookie(cookie: String): Boolean =
    cookie.matches(Regex("^erp_session=[A-Za-z0-9._-]+$"))

internal fun expectedOfflineBranchHeader(branchId: String?): String =
    branchId?.takeIf { it.isNotBlank() } ?: UNASSIGNED_BRANCH_MARKER

internal fun safeServerTiming(value: String?): String? {
    val candidate = value ?: return null
    // A missing, empty, longer than 512 characters or malformed value becomes null and is never
    // truncated.
    if (candidate.length !in 1..512 || !serverTimingPattern.matches(candidate)) return null
    return candidate
}

internal fun safeDiagnosticRequestId(value: String?): String? {
    val candidate = value ?: return null
    // A value longer than 120 characters, or one with characters outside letters, digits, colon,
    // dot, underscore and hyphen, is dropped whole.
    if (candidate.length !in 1..120 || !candidate.matches(Regex("^[A-Za-z0-9:._-]+$"))) return null
    return candidate
}

/**
 * Header names may be null, as with the status-line entry, so the safe cast skips them. The result
 * is the first Set-Cookie name=value pair for erp_session with a non-blank value, which means
 * "erp_session=; Max-Age=0" is skipped.
 */
internal fun extractSessionCookie(headers: Map<*, List<String>>): String? =
    headers.entries
        .asSequence()
        .filter { (name, _) -> (name as? String).equals("Set-Cookie", ignoreCase = true) }
        .flatMap { (_, values) -> values.asSequence() }
        .map { value -> value.substringBefore(';').trim() }
        .firstOrNull { value ->
            value.startsWith("erp_session=") && value.substringAfter('=', "").isNotBlank()
        }
