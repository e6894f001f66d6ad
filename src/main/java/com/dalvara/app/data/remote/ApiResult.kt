/*
 * Holds one HTTP response's status and body together with session cookie and diagnostic metadata.
 */
package com.dalvara.app.data.remote

import org.json.JSONObject

class ApiResult(
    val status: Int,
    val body: String,
    internal val capturedSessionCookie: String? = null,
    internal val sessionCookieUsed: String? = null,
    val serverTiming: String? = null,
    val diagnosticRequestId: String? = null,
) {
    /**
     * Parsed again on every access; malformed non-blank text throws JSONException.
     */
    val json: JSONObject get() = if (body.isBlank()) JSONObject() else JSONObject(body)
    val successful: Boolean get() = status in 200..299
}
