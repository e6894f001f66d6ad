/*
 * Checks API base URLs and builds Origin and Referer headers for state-changing requests. A base
 * passes only as a bare https origin, without user info, query, fragment or a path beyond "/", on
 * a production host, or on another host when custom origins are allowed. sameOriginMutationHeaders
 * enforces that check before returning headers, and shouldAttachMutationOrigin decides when a
 * request gets them.
 */
package com.dalvara.app.data.remote

import java.net.URL
import java.util.Locale

private val productionApiHosts = setOf("sample-erp.example", "www.sample-erp.example")

internal fun isAllowedShamelApiOrigin(base: URL, allowCustomHttpsOrigin: Boolean = false): Boolean {
    val host = base.host.lowercase()
    if (
        base.protocol != "https" ||
        host.isBlank() ||
        base.userInfo != null ||
        base.query != null ||
        base.ref != null ||
        (base.path.isNotEmpty() && base.path != "/")
    ) return false

    if (host in productionApiHosts) return true
    if (!allowCustomHttpsOrigin) return false
    // A custom origin must not impersonate the production host or any of its subdomains.
    return host != "sample-erp.example" && host != "www.sample-erp.example" && !host.endsWith(".sample-erp.example")
}

internal fun isSameOriginApiTarget(base: URL, target: URL): Boolean =
    target.protocol.equals(base.protocol, ignoreCase = true) &&
        target.host.equals(base.host, ignoreCase = true) &&
        target.port == base.port &&
        target.userInfo == null &&
        target.ref == null &&
        target.path.startsWith("/api/")

internal fun sameOriginMutationHeaders(
    base: URL,
    method: String,
    allowCustomHttpsOrigin: Boolean = false,
): Map<String, String> {
    val normalizedMethod = method.uppercase()
    if (normalizedMethod !in setOf("POST", "PUT", "PATCH", "DELETE")) return emptyMap()
    require(isAllowedShamelApiOrigin(base, allowCustomHttpsOrigin)) {
        "Mutation origin must use an approved Shamel HTTPS host or configured QA origin"
    }
    // authority keeps any explicit port, so a base on port 8443 yields an origin ending in :8443.
    val origin = "${base.protocol}://${base.authority}"
    return mapOf("Origin" to origin, "Referer" to "$origin/")
}

internal fun shouldAttachMutationOrigin(
    method: String,
    path: String,
    hasSessionCookie: Boolean,
): Boolean =
    method.uppercase() in setOf("POST", "PUT", "PATCH", "DELETE") &&
        (!method.equals("POST", ignoreCase = true) || path != "/api/auth/login" || hasSessionCookie)
