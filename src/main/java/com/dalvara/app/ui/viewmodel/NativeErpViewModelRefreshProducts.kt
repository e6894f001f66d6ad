/*
 * Refreshes the products list for a session through the repository's generic refresh, passing
 * along the search text and query filters.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.ProductQuery

internal suspend fun NativeErpViewModel.refreshProducts(session: NativeSession, search: String, query: ProductQuery): MobilePageResult =
    repository.refresh(session, "products", search = search, query = query)
