/*
 * Renders one lazy log row by index: day and unread rows go to their dividers, and bubble rows go
 * to the supplied bubble renderer with a marked flag and a callback that stores a quoted seq as
 * the pending quote jump.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralbedor.guard.n1.threads.MessageUi

/** Dispatches one log row to its renderer. */
private class ChatLogItemContent(
    private val items: List<LogRow>,
    private val bubble: @Composable (MessageUi, Boolean, (Long) -> Unit) -> Unit,
    private val marked: MutableState<Long?>,
    private val quoteJump: MutableState<Long?>,
) {
    /**
     * The callback is remembered, so recompositions reuse one instance.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items; a bubble whose seq is null is never marked, even while
        // marked holds null.
        when (val row = items[index]) {
            is LogRow.Day -> DayDivider(row.label)
            is LogRow.Unread -> UnreadDivider(row.count)
            is LogRow.Bubble -> bubble(
                row.message,
                row.message.seq.let { it != null && it == marked.value },
                remember { ChatLogCallback(quoteJump) },
            )
        }
    }
}
