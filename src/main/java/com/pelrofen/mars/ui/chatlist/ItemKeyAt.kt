/*
 * Turns a per-item key lambda into an index lookup; out-of-range indexes throw.
 */
package com.pelrofen.mars.ui.chatlist

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
