/*
 * Supplies a null content type for every item in a lazy list.
 */
package com.pelrofen.mars.ui.chat

/**
 * Returns null for every item, so all items share one content type.
 */
object NullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?) = null
}
