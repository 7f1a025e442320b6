package com.pelrofen.mars.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MessageJumpHandler(
    private val scope: CoroutineScope,
    private val msgsState: State<List<ChatMessage>>,
    private val listState: LazyListState,
    private val highlightedMsgIdState: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(target: String) {
        // The first message whose id equals target, or whose text contains it ignoring case, wins.
        val idx = msgsState.value.indexOfFirst { it.id == target || it.text.contains(target, ignoreCase = true) }
        if (idx != -1) {
            // The id is taken now: the list may change while the scroll and the wait run.
            val msgId = msgsState.value[idx].id
            scope.launch {
                val viewportHeight = listState.layoutInfo.viewportSize.height
                // A negative offset of half the viewport centres the item, e.g. 1200 gives -600.
                val centerOffset = if (viewportHeight > 0) {
                    -(viewportHeight / 2)
                } else {
                    -500 // fallback
                }
                listState.animateScrollToItem(idx, centerOffset)
                highlightedMsgIdState.value = msgId
                delay(1500)
                // Clears only if no newer jump replaced the highlight during the wait.
                if (highlightedMsgIdState.value == msgId) {
                    highlightedMsgIdState.value = null
                }
            }
        }
    }
}
