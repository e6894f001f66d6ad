/*
 * Runs the repository's all-pages refresh for customers, the same call used by the debt flow.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.refreshCustomersForInvoice(
    session: NativeSession
): MobilePageResult =
    repository.refreshAllPages(session, "customers")
