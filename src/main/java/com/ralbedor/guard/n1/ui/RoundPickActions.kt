package com.ralbedor.guard.n1.ui

/**
 * Callbacks of the round picker, carried as one reference.
 */
data class RoundPickActions(
    val pick: (Token) -> Unit,
    val dismiss: () -> Unit,
)
