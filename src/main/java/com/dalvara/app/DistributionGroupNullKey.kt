/*
 * A key function that ignores its argument and always returns null.
 */
package com.dalvara.app

private object DistributionGroupNullKey : (Any?) -> Nothing? {
    override fun invoke(group: Any?): Nothing? = null
}
