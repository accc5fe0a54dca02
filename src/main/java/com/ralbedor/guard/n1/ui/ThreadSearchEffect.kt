package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadRef
import kotlinx.coroutines.delay

/**
 * Debounced thread search: it trims the query, clears results for short input, and otherwise
 * waits, stores the matches and marks the search as asked.
 */
private class ThreadSearchEffect(
    private val actions: ThreadActions,
    private val ref: ThreadRef,
    private val query: MutableState<String>,
    private val asked: MutableState<Boolean>,
    private val hits: MutableState<List<MessageUi>?>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val text = query.value.trim()
        // Text under two characters, such as "a " trimmed to "a", sets hits to null rather than an
        // empty list.
        if (text.length < 2) {
            asked.value = false
            hits.value = null
            return
        }
        // The delay is a cancellation point, so a run cancelled during it never searches.
        delay(400)
        hits.value = actions.search(ref, text)
        asked.value = true
    }
}
