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
    private val productQueryDelegate: MutableState<ProductQuery>,
) {
    @Composable
    fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // p2 is the lazy list index and must lie within items, or the lookup throws.
        val label = items[p2]
        val value = label.first
        val value1 = label.second
        // Compared against the shared query on every composition, so changing the query re-colours
        // every button.
        val selected = productQueryDelegate.value == value1
        // Keyed on value1 only, so the click handler is rebuilt just when this row's query
        // changes.
        val tmp = remember(
            value1,
        ) {
            object : Function0<Unit> {
                override fun invoke() {
                    homeScreenProductQueryAction(value1, productQueryDelegate)
                }
            }
        }
        FilledTonalButton(
            onClick = tmp,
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
                homeScreenProductLabel(value)
            },
        )
    }
}
