/*
 * Animates the list to its first item; being suspend, it needs a coroutine.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
