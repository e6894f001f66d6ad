/*
 * Maps a list index to the key computed from that index's item.
 */
package com.dalvara.app

private class DistributionItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
