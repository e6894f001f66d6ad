/*
 * Hands a confirmed invoice to the repository cache; a null invoice throws NullPointerException
 * before the call.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.NativeSession
import org.json.JSONObject

internal suspend fun NativeErpViewModel.cacheConfirmedInvoice(
    session: NativeSession,
    entity: String,
    invoice: JSONObject?
) {
    repository.cacheConfirmedInvoice(session, entity, invoice!!)
}
