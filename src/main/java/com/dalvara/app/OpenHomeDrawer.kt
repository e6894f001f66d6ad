/*
 * Opens the drawer with animation, suspending until it settles or is cancelled.
 */
package com.dalvara.app

import androidx.compose.material3.DrawerState

internal suspend fun openHomeDrawer(drawerState: DrawerState) {
    drawerState.open()
}
