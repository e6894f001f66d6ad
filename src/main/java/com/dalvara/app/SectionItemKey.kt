/*
 * Turns an index into a key by applying key to items[i].
 */
package com.dalvara.app

private class SectionItemKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
