/*
 * Makes message the selected one by writing it into selectedState; every classId branch ends with
 * that same write.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.MessageUi

internal class ThreadPanelLambda89(
    private val message: MessageUi,
    private val selectedState: MutableState<MessageUi?>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                selectedState.value = message
            }
            1 -> {
                val shape = MineShape
                selectedState.value = message
            }
            else -> {
                val shape = MineShape
                selectedState.value = message
            }
        }
    }
}
