/*
 * Turns a per-item content-type lambda into an index-based lookup over a fixed list.
 */
package com.pelrofen.mars.ui.chatlist

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
