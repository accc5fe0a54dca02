package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.MessageUi

/**
 * A paused draft is set aside while a message is edited and comes back
 * when editing ends.
 */
internal fun composerEditSync(
    editing: MessageUi?,
    waiting: MutableState<String?>,
    text: MutableState<String>,
) {
    if (editing != null) {
        if (waiting.value == null) waiting.value = text.value
        text.value = editing.text
    } else {
        waiting.value?.let { text.value = it }
        waiting.value = null
    }
}
