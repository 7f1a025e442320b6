/*
 * Returns a null content type, so every list item shares one type.
 */
package com.pelrofen.mars.ui.chatlist

/**
 * Returns a null content type for every item, so all items share one content type.
 */
object NullContentType : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? = null
}
