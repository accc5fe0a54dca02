/*
 * On invoke, clears clearedState and then stores message in authority; both classId branches make
 * the same two writes in this order.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.MessageUi

internal class ThreadPanelLambda87(
    private val message: MessageUi,
    private val clearedState: MutableState<MessageUi?>,
    private val authority: MutableState<MessageUi?>,
    private val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> {
                clearedState.value = null
                authority.value = message
            }
            else -> {
                clearedState.value = null
                authority.value = message
            }
        }
    }
}
