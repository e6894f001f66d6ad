/*
 * Adapts a per-operation content-type function to an index-based lambda by passing items[index];
 * an out-of-range index throws.
 */
package com.dalvara.app

import com.dalvara.app.data.local.PendingOperationEntity

private class SyncCenterItemContentType(val contentType: (PendingOperationEntity) -> Any?, val items: List<PendingOperationEntity>, ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      return contentType(items.get(index))
    }
}
