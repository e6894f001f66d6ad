package com.dalvara.app.domain.party

private val NON_STORE_CUSTOMER_TYPES = setOf("distributor", "personal_debtor", "personal_creditor")

fun isStoreCustomerType(customerType: String?): Boolean =
    customerType.isNullOrBlank() || customerType.lowercase() !in NON_STORE_CUSTOMER_TYPES
