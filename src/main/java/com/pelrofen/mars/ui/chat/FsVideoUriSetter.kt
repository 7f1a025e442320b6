/*
 * Writes each URI it is called with into the video URI state it wraps.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.MutableState

class FsVideoUriSetter(private val fsVideoUriState: MutableState<String>) : (String) -> Unit {
    override fun invoke(uri: String) {
        fsVideoUriState.value = uri
    }
}
