package com.dalvara.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Compact action model for dashboard quick actions. */
data class DashboardQuickAction(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
