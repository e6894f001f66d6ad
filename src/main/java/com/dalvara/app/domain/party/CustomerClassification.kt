/*
 * Sorts customer types into store customers and the three listed non-store kinds.
 */
package com.dalvara.app.domain.party

private val NON_STORE_CUSTOMER_TYPES = setOf("distributor", "personal_debtor", "personal_creditor")

/**
 * isStoreCustomerType: null or blank counts as a store customer; matching ignores case.
 */
fun isStoreCustomerType(customerType: String?): Boolean =
    customerType.isNullOrBlank() || customerType.lowercase() !in NON_STORE_CUSTOMER_TYPES
