/*
 * Creates a customer online for the invoice flow by calling createPartyOnline with the entity
 * fixed to customers.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession

import org.json.JSONObject

internal suspend fun NativeErpViewModel.createCustomerForInvoiceResponse(
    session: NativeSession,
    payload: JSONObject
): ApiResult =
    repository.createPartyOnline(
        session,
        "customers",
        payload
    )
