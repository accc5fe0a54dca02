package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState

/** Records the seq a bubble asks the list to jump to. */
internal class ChatLogCallback(
    private val quoteJump: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(seq: Long) {
        quoteJump.value = seq
    }
}
