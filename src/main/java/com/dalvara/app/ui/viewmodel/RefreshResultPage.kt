package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.ProductQuery
import com.dalvara.app.ui.navigation.MobileSection

internal suspend fun NativeErpViewModel.refreshResultPage(
    session: NativeSession,
    section: MobileSection,
    offset: Int,
    searchQuery: String,
    productQuery: ProductQuery,
): MobilePageResult {
    // Uses the section's apiEntity as the entity and passes offset, search text and product filter
    // through unchanged.
    return repository.refresh(
        session,
        section.apiEntity,
        offset,
        searchQuery,
        productQuery,
    )
}
