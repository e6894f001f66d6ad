package com.dalvara.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Key function that ignores its item and always returns null.
 */
object ItemsDefaultKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
