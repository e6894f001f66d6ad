package com.dalvara.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalvara.app.data.repository.ProductQuery

// Lazy list item: one button per product query, highlighted when it is the active query.
internal class HomeScreenProductItemContent(
    private val items: List<Pair<String, ProductQuery>>,
    private val productQuery: MutableState<ProductQuery>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index is the lazy list index and must lie within items, or the lookup throws.
        val entry = items[index]
        val label = entry.first
        val query = entry.second
        // Compared against the shared query on every composition, so changing the query re-colours
        // every button.
        val selected = productQuery.value == query
        // Keyed on query only, so the click handler is rebuilt just when this row's query
        // changes.
        val onClick = remember(
            query,
        ) {
            object : Function0<Unit> {
                override fun invoke() {
                    homeScreenProductQueryAction(query, productQuery)
                }
            }
        }
        FilledTonalButton(
            onClick = onClick,
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
                contentColor = if (selected) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            ),
            content = {
                homeScreenProductLabel(label)
            },
        )
    }
}
