/*
 * Decides, from the last visible list index, whether to ask the view model for the next page. The
 * section, search text and product query are read from their states at call time, so the request
 * uses whatever filter is current.
 */
package com.dalvara.app

import androidx.compose.runtime.MutableState
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.ProductQuery
import com.dalvara.app.ui.navigation.MobileSection
import com.dalvara.app.ui.viewmodel.NativeErpViewModel

internal fun loadMoreOnNearEnd(
    visibleIndex: Int?,
    hasMore: Boolean,
    busy: Boolean,
    rows: List<CachedRecordEntity>,
    erpViewModel: NativeErpViewModel,
    session: NativeSession,
    selected: MutableState<MobileSection>,
    searchText: MutableState<String>,
    productQuery: MutableState<ProductQuery>,
) {
    // Request the next page once the visible index is within five rows of the end.
    if (hasMore &&
        !busy &&
        rows.isNotEmpty() &&
        visibleIndex != null &&
        visibleIndex >= rows.size - 5
    ) {
        // With 20 rows, visible indices 15 to 19 trigger this, and index 14 does not.
        erpViewModel.loadMore(
            session,
            selected.value,
            searchText.value,
            productQuery.value,
        )
    }
}
