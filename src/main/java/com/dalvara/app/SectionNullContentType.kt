/*
 * A single function object that ignores its argument and always returns null.
 */
package com.dalvara.app

private object SectionNullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
