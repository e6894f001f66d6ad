/*
 * Queues a sales invoice draft through the repository and returns its String result;
 * distributionPointId may be null.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.NativeSession
import org.json.JSONObject

internal suspend fun NativeErpViewModel.queueSalesInvoiceDraft(
    session: NativeSession,
    payload: JSONObject,
    distributionPointId: String?
): String = repository.queueSalesInvoiceDraft(session, payload, distributionPointId)
