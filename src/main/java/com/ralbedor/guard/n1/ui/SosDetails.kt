package com.ralbedor.guard.n1.ui

/**
 * Where the "also tell Central" row is: did Central get this note, or not?
 */
sealed interface SosDetails {

    /** Idle: nothing typed or sent. */
    data object None : SosDetails

    /** The note is being handed over. */
    data object Sending : SosDetails

    /** Handed over for delivery. */
    data class Sent(val text: String) : SosDetails

    /** No signal: the note is queued. [rowId] is the queue row it was stored as. */
    data class Queued(val text: String, val rowId: String) : SosDetails

    /** Neither sent nor queued. */
    data class Failed(val message: String) : SosDetails
}
