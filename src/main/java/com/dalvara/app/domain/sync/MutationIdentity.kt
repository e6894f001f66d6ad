/*
 * Picks a mutation's operation id by keeping a trimmed, non-blank existing value or else
 * generating a random UUID; the payload variant also writes the result back into the payload.
 */
package com.dalvara.app.domain.sync

import java.util.UUID
import org.json.JSONObject

fun mutationOperationId(
    existingValue: String?,
    generate: () -> String = { UUID.randomUUID().toString() }
): String = existingValue?.trim()?.takeIf { it.isNotBlank() } ?: generate()

fun ensureMutationOperationId(
    payload: JSONObject,
    generate: () -> String = { UUID.randomUUID().toString() }
): String {
    // A non-string operationId value counts as absent and is overwritten with a new id.
    val id = mutationOperationId(payload.opt("operationId") as? String, generate)
    payload.put("operationId", id)
    return id
}
