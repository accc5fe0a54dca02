package com.ralbedor.guard.n1.ui

/** Why a report needs the guard's attention. */
sealed interface SendProblem {
    /** The report could not be saved on the phone. */
    data object NotSaved : SendProblem

    /** The photo is not ready to go with the report. */
    data object PhotoNotReady : SendProblem

    /** The session ended: the guard has to sign in again. */
    data object SignInAgain : SendProblem

    /** Refused, with the status code that came back. */
    data class Refused(val status: Int) : SendProblem
}
