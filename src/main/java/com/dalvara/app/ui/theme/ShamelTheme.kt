/*
 * Wraps content in MaterialTheme with a light color scheme whose primary, secondary and tertiary
 * colors are fixed. All other roles keep the light defaults.
 */
package com.dalvara.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val ShamelColors = lightColorScheme(
    primary = Color(0xFF1B5E7A),
    secondary = Color(0xFF8A5A2B),
    tertiary = Color(0xFF2E7D32),
)

@Composable
fun ShamelTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ShamelColors, content = content)
}
