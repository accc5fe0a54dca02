package com.ralbedor.guard.n1.patrol

/** The outcome of starting a patrol. */
sealed class PatrolStartResult {
    /**
     * The patrol started, and [session] is its state.
     */
    data class Ok(val session: PatrolSession) : PatrolStartResult()

    /** No patrol started; [reason] says why. */
    data class Err(val reason: String) : PatrolStartResult()
}
