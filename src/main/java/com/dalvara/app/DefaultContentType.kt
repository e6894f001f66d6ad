/*
 * Content-type lambda that returns null for every item.
 */
package com.dalvara.app

private class DefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
