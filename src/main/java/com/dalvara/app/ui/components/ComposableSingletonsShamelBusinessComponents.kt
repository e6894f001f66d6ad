/*
 * Keeps reusable composable lambdas as single shared instances: a bold, ellipsized title for
 * animated content, a two-line empty-dashboard message and an empty body.
 */
package com.dalvara.app.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/** Holder for shared composable lambda singletons. */
internal object ComposableSingletonsShamelBusinessComponents {
    /**
     * Shows the animated value as the text on a single line, cut off with an ellipsis when it is
     * too long.
     */
    @JvmField
    val animatedTitleText: @Composable
    (AnimatedContentScope.(String)->Unit) = @Composable { value ->
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    /**
     * Adds two Text items to the caller's column: a semibold heading, then a smaller body line in
     * the on-surface-variant color.
     */
    @JvmField
    val emptyDashboardPlaceholder: @Composable
    (ColumnScope.() -> Unit) = @Composable {
        Text(
            text = "\u0644\u0627 \u062a\u0648\u062c\u062f \u0645\u0624\u0634\u0631\u0627\u062a \u0645\u062a\u0627\u062d\u0629 \u0628\u0639\u062f",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "\u0633\u062a\u0638\u0647\u0631 \u0647\u0646\u0627 \u0627\u0644\u0623\u0631\u0642\u0627\u0645 \u0648\u0627\u0644\u0639\u0645\u0644\u064a\u0627\u062a \u0628\u0639\u062f \u062a\u0633\u062c\u064a\u0644\u0647\u0627 \u0648\u0645\u0632\u0627\u0645\u0646\u062a\u0647\u0627.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Draws nothing, for places where a composable slot must still be filled.
     */
    @JvmField
    val emptyContent: @Composable
    () -> Unit = @Composable { }
}
