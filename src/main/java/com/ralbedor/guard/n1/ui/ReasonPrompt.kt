/*
 * Asks the guard for a reason at one checkpoint, with kind selecting which prompt.
 */
package com.ralbedor.guard.n1.ui

data class ReasonPrompt(
    val checkpointId: String,
    val checkpointName: String,
    val kind: ReasonPromptKind,
)
