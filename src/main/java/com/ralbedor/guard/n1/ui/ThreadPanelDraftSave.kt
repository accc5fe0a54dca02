package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadRef

// Keeps the typed text as a draft only while no existing message is being edited.
internal suspend fun saveDraftIfNew(
    editing: MessageUi?,
    actions: ThreadActions,
    ref: ThreadRef,
    text: MutableState<String>,
) {
    // While a message is being edited, the typed text is never stored as the draft.
    if (editing == null) {
        // No blank check is made, so empty text is stored as the draft too.
        actions.keepDraft(ref, text.value)
    }
}
