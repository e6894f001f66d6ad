/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.dalvara.app

private class NullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? {
    return null
  }
}
