package com.ralbedor.guard.n1.ui

/**
 * Where the "also tell Central" row is: did Central get this note, or not?
 */
interface SosDetails {

    /** Idle: nothing typed or sent. */
    data object None : SosStep()

    /** The note is being handed over. */
    data object Sending : SosStep()

    /** Handed over for delivery. */
    data class Sent(val text: String) : SosStep()

    /** No signal: the note is queued. [rowId] is the queue row it was stored as. */
    data class Queued(val text: String, val rowId: String) : SosStep()

    /** Neither sent nor queued. */
    data class Failed(val message: String) : SosStep()
}
