/*
 * Removes one message from a thread by its localId: classId 0 deletes it for everyone, and any
 * other value only hides it, both through actions.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadUi

internal class ThreadPanelLambda91(
    private val actions: ThreadActions,
    private val thread: ThreadUi,
    private val message: MessageUi,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                actions.deleteForEveryone(thread.ref, message.localId)
            }
            else -> {
                actions.hide(thread.ref, message.localId)
            }
        }
    }
}
