/*
 * Writes each URI it is called with into the image URI state it wraps.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.MutableState

class FsImageUriSetter(private val fsImageUriState: MutableState<String>) : (String) -> Unit {
    override fun invoke(uri: String) {
        fsImageUriState.value = uri
    }
}
