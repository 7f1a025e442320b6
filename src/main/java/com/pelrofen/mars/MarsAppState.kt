/*
 * Process-wide mutable singleton state, read and written directly by other code, plus two Unit
 * flows used as event signals.
 */
package com.pelrofen.mars

object MarsAppState {
    var currentChatId: String? = null
    var isAppInForeground = false
    /**
     * The one-slot buffer lets a non-suspending tryEmit succeed while a collector is busy.
     */
    val refreshSignal = kotlinx.coroutines.flow.MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val networkRestoredSignal = kotlinx.coroutines.flow.MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    var pendingSharedUris: List<String> = emptyList()
}
