/*
 * Levels of offline support, from ONLINE_ONLY through OFFLINE_QUEUEABLE.
 */
package com.dalvara.app.domain.sync

enum class OfflineCapability {
    ONLINE_ONLY,
    OFFLINE_READ,
    OFFLINE_CREATE,
    OFFLINE_QUEUEABLE
}
