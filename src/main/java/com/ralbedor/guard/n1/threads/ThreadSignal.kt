package com.ralbedor.guard.n1.threads

import com.ralbedor.guard.n1.calls.CallFrame

/** Signals delivered for threads. */
sealed interface ThreadSignal {
    /** The peer is typing in [ref]. */
    data class Typing(val ref: ThreadRef) : ThreadSignal

    /** The thread [ref] was moved. */
    data class Moved(val ref: ThreadRef) : ThreadSignal

    /**
     * This and the following data objects carry no payload; each is a singleton, compared by
     * identity, printed by name.
     */
    data object Connected : ThreadSignal

    /** Some thread changed, with no usable thread named in the frame. */
    data object Changed : ThreadSignal

    data object Dispatch : ThreadSignal

    data object Dropped : ThreadSignal

    data object Household : ThreadSignal

    /** A call state frame. */
    data class Call(val frame: CallFrame) : ThreadSignal

    data object PostOrder : ThreadSignal
}
