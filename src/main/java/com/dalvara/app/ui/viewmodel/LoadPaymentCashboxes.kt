/*
 * Fetches the session's payment cashboxes through the repository and passes its ApiResult straight
 * back.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.loadPaymentCashboxes(
    session: NativeSession,
): ApiResult = repository.paymentCashboxes(session)
