/*
 * Holds the filters of a product list request and builds the cache key it is stored under.
 */
package com.dalvara.app.data.repository

data class ProductQuery(
    val stage: String? = null,
    val ingredients: Boolean? = null,
    val search: String = "",
    val warehouseId: String? = null,
) {
    /**
     * Stage "green", ingredients true, warehouse "w1" and search " Beans " give
     * "products:stage=green:ingredients=1:warehouse=w1:search=beans".
     */
    fun cacheKey(): String = buildString {
        append("products")
        stage?.let { append(":stage=$it") }
        ingredients?.let { append(":ingredients=").append(if (it) "1" else "0") }
        warehouseId?.takeIf { it.isNotBlank() }?.let { append(":warehouse=$it") }
        search.trim().takeIf { it.isNotBlank() }?.let { append(":search=${it.lowercase()}") }
    }
}
