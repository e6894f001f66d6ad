/*
 * Turns a per-operation key function into an index-based one by passing items[index] to key.
 */
package com.dalvara.app

import com.dalvara.app.data.local.PendingOperationEntity

private class SyncCenterItemKey(val key: (PendingOperationEntity) -> Any, val items: List<PendingOperationEntity>, ) : (Int) -> Any {
    override fun invoke(index: Int): Any {
      return key(items.get(index))
    }
}
