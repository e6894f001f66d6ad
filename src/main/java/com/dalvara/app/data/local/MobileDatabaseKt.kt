@file:JvmName("MobileDatabaseKt")

package com.dalvara.app.data.local

fun mobileDatabaseName(
    partitionKey: String,
    qaBuild: Boolean,
): String {
    // For partitionKey "p1": "shamel-p1.db", or "shamel-qa-p1.db" for QA.
    return buildString {
        append(if (qaBuild) "shamel-qa-" else "shamel-")
        append(partitionKey)
        append(".db")
    }
}
