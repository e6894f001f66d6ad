/*
 * Chooses a collection's cache key from its entity name, its search text and, for products, the
 * product query.
 */
package com.dalvara.app.data.repository

import java.security.MessageDigest

internal fun mobileCollectionCacheKey(
    entity: String,
    search: String,
    productQuery: ProductQuery = ProductQuery()
): String = when {
    entity == "products" -> productQuery.copy(search = search).cacheKey()
    // Trimming and lowercasing let " Acme" and "acme" share one key, and a blank search falls
    // through to the plain entity name.
    entity in setOf("customers", "suppliers") && search.isNotBlank() -> {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(search.trim().lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }
        "$entity:search:$digest"
    }
    else -> entity
}
