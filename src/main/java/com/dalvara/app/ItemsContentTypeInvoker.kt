/*
 * Turns a per-item content-type function into a per-position one by reading the item at that index
 * first.
 */
package com.dalvara.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemsContentTypeInvoker(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(position: Int): Any? {
        return contentType.invoke(items[position])
    }
}
