package com.dalvara.app.data.repository

fun collectionScopeQuery(entity: String): String {
    // Only "customers" gets a scope parameter; other entities get an empty string.
    return if (entity == "customers") "scope=customers" else ""
}
