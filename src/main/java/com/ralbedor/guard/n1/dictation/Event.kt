package com.ralbedor.guard.n1.dictation

/**
 * Inputs the state machine reacts to: a capability [Supported] answer, a recognizer
 * [Partial]/[Final]/[Failed] result, an expired [Expired] timer, or the user ending
 * the hold with [Stop].
 */
sealed interface Event {
    /**
     * A capability reading: [support] is the recognizer's on-device language facts,
     * or null when the phone couldn't answer the support query.
     */
    data class Supported(val support: Support?) : Event

    /** A recognizer result in progress. */
    data class Partial(val segment: Int, val text: String) : Event

    /** A recognizer's final answer for one segment. */
    data class Final(val segment: Int, val text: String) : Event

    /** The recognizer reported an error. */
    data class Failed(val segment: Int, val error: RecognizerError) : Event

    /** A timer has run out (see [Timer]). */
    data class Expired(val timer: Timer) : Event

    /** The user released the hold. */
    data object Stop : Event
}
