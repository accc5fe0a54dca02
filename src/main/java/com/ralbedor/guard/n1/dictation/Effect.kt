package com.ralbedor.guard.n1.dictation

/** What the dictation machine asks the platform to do. */
sealed interface Effect {
    /** Start listening on [route] for the given segment. */
    data class Listen(val route: Route, val segment: Int) : Effect
    /**
     * A final result or failure for the current segment may still arrive afterwards.
     */
    data object StopListening : Effect
    /**
     * The session expects an Event.Expired for [timer] once [ms] milliseconds pass.
     */
    data class Arm(val timer: Timer, val ms: Long) : Effect
    /** The statement heard so far. */
    data class Heard(val text: String) : Effect
    data class Deliver(val text: String) : Effect
    data class Fail(val failure: DictationFailure) : Effect
    /** Download the recognition model for [language]. */
    data class Download(val language: String) : Effect
    /** Ask again which languages are supported. */
    data object AskSupport : Effect
}
