/*
 * A key function that ignores its argument and always returns null.
 */
package com.dalvara.app

private object DistributionItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
