package com.pelrofen.mars.ui.chat

/**
 * Returns null for every item, so no custom key is supplied.
 */
object DefaultItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?) = null
}
