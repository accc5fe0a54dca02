package com.ralbedor.guard.n1.ui.simple

/**
 * Leaves the hand-over flow.
 */
internal fun handOverDone(onDone: () -> Unit) = onDone()
