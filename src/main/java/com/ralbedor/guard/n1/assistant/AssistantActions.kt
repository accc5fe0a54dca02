package com.ralbedor.guard.n1.assistant

/**
 * Callbacks the assistant can invoke on the screen.
 */
data class AssistantActions(
    val refresh: () -> Unit,
    val tap: (QuickButton) -> Unit,
    val note: (String) -> Unit,
    val sendNote: () -> Unit,
    val edit: (String) -> Unit,
    val save: () -> Unit,
    val retry: () -> Unit,
    val back: () -> Unit,
)
