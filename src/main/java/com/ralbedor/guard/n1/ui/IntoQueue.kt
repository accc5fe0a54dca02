package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.Flow

/**
 * Collects this flow into the [kind] queue of [model].
 */
suspend fun <T> Flow<T>.intoQueue(
    model: DutyViewModel,
    kind: QueueKind,
) {
    // Values go into the queue one at a time, in emission order, until the flow completes.
    collect { value -> model.updateQueue(kind, value) }
}
