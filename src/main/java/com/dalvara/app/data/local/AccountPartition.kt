/*
 * Turns tenant, user and optional branch identifiers into a fixed-length lowercase hex key for
 * separating local data per account.
 */
package com.dalvara.app.data.local

import java.security.MessageDigest

// Hex SHA-256 of tenant, user and optional branch, NUL-separated.
internal fun accountPartition(
  tenantId: String,
  userId: String,
  branchId: String? = null,
): String {
  // Blank tenant or user throws IllegalArgumentException; a null branch hashes the same as an
  // empty one.
  require(tenantId.isNotBlank() && userId.isNotBlank())
  return MessageDigest.getInstance("SHA-256")
    .digest("$tenantId\u0000$userId\u0000${branchId ?: ""}".toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
