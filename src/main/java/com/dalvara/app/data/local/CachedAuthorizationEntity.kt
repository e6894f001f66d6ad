/*
 * Holds a tenant user's cached role, industry, modules and permissions as JSON, with validation
 * time in epoch milliseconds.
 */
package com.dalvara.app.data.local

data class CachedAuthorizationEntity(
  val partitionKey: String,
  val tenantId: String,
  val userId: String,
  val branchId: String,
  val role: String,
  val industry: String,
  val enabledModulesJson: String,
  val permissionsJson: String,
  val validatedAtEpochMs: Long,
)
