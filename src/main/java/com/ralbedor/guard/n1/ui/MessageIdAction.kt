package com.ralbedor.guard.n1.ui

/**
 * Binds a fixed id to a Long callback as a no-argument action.
 */
private class MessageIdAction(
    private val id: Long,
    private val onAction: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() = onAction(id)
}
