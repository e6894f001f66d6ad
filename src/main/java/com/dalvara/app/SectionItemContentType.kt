/*
 * Turns an index into a content type by applying contentType to items[i].
 */
package com.dalvara.app

private class SectionItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
