package com.ralbedor.guard.n1.dictation

/** The timers a dictation arms with [Effect.Arm]. */
enum class Timer {
    /** The cap on the whole session. */
    Cap,

    /** How long the phone may take to answer the support question. */
    Support,

    /** How long the recognizer may take to deliver after [Event.Stop]. */
    StopGrace,
}
