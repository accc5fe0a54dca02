package com.ralbedor.guard.n1.calls

/** What the call session hears from the events stream. */
sealed interface SignalEvent {
    data object Open : SignalEvent
    data object Closed : SignalEvent
    /** A call frame read from the stream. */
    data class Received(val payload: CallFrame) : SignalEvent
}
