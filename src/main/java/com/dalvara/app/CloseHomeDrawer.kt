/*
 * Closes the drawer, suspending until its close animation finishes or is cancelled.
 */
package com.dalvara.app

import androidx.compose.material3.DrawerState

internal suspend fun closeHomeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
