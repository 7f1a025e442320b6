/*
 * Each emitted signal syncs the offline queue; the Unit value carries no data.
 */
package com.pelrofen.mars.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class OfflineQueueCollector(private val viewModel: ChatViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { viewModel.syncOfflineQueue() }
}
