package com.pelrofen.mars.ui.chatlist

/**
 * Returns a null key for every item, so lazy lists fall back to position-based keys.
 */
object NullItemKey : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? = null
}
