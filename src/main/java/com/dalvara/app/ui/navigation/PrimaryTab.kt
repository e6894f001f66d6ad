/*
 * Bottom-tab entry: group key, label and the section it opens.
 */
package com.dalvara.app.ui.navigation

data class PrimaryTab(
    val group: String,
    val label: String,
    val section: MobileSection,
)
