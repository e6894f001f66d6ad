/*
 * Maps a list position to the key computed for the item stored there.
 */
package com.dalvara.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemsKeyInvoker(private val key: Function1<Any, Any>, private val items: List<Any>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(position: Int): Any? = key.invoke(items[position])
}
