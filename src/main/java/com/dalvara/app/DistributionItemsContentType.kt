/*
 * Maps a list index to the content type computed from that index's item.
 */
package com.dalvara.app

private class DistributionItemsContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
