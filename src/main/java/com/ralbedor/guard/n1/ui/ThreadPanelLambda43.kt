/*
 * Passes a message's localId to either the retry or the discard callback of ThreadActions,
 * depending on classId. The callback runs synchronously and Unit is returned.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.MessageUi

// classId: 0 retries the message, otherwise discards it
class ThreadPanelLambda43(val arg0: ThreadActions, val arg1: MessageUi, val classId: Int) : Function0<Any?> {

    /**
     * Any value other than 0 discards.
     */
    override fun invoke(): Any? {
        when (classId) {
            0 -> { retryMessage(arg0, arg1); return Unit }
            else -> { discardMessage(arg0, arg1); return Unit }
        }
    }

    private fun discardMessage(actions: ThreadActions, m: MessageUi) {
        actions.discard.invoke(m.localId)
    }

    private fun retryMessage(actions: ThreadActions, m: MessageUi) {
        actions.retry.invoke(m.localId)
    }

}
