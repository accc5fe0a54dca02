package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** On the Datos step, focus the name box while it is still blank. */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ASSIGNED_BUT_NEVER_ACCESSED", "USELESS_CAST", "UNCHECKED_CAST", "unused", "UNREACHABLE_CODE", "unreachable")
internal class NameFocusRequest(
    private val step: EntryStep,
    private val name: MutableState<String>,
    private val nameFocus: FocusRequester,
) {
    suspend fun process() {
        if (step != EntryStep.Datos) return
        // requestFocus can throw if the requester is not yet attached; runCatching drops that and
        // focus stays where it is.
        if (name.value.isBlank()) runCatching { nameFocus.requestFocus() }
    }
}
