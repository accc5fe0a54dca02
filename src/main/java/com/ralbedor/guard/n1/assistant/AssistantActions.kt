package com.ralbedor.guard.n1.assistant

/**
 * Callbacks the assistant can invoke on the screen.
 */
internal data class AssistantActions<V, R>(
    val refresh: () -> Unit,
    val tap: (V) -> Unit,
    val note: (String) -> Unit,
    val sendNote: () -> Unit,
    val edit: (R) -> Unit,
    val save: () -> Unit,
    val retry: () -> Unit,
    val back: () -> Unit,
)
