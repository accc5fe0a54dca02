/*
 * Turns a thread message into a MessageItem and routes its options and reply callbacks into two
 * shared state holders that record which message was picked.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadUi

private class MessageBubble(
    private val thread: ThreadUi,
    private val actions: ThreadActions,
    private val chosen: MutableState<MessageUi?>,
    private val replying: MutableState<MessageUi?>,
) : @Composable (MessageUi, Boolean, (Boolean) -> Unit) -> Unit {
    @Composable
    override fun invoke(
        message: MessageUi,
        mine: Boolean,
        onAction: (Boolean) -> Unit,
    ) {
        MessageItem(
            message = message,
            ref = thread.ref,
            actions = actions,
            onOptions = { chosen.value = message },
            onReply = { replying.value = message },
            maxAuthorColor = mine,
            onAction = onAction,
        )
    }
}
