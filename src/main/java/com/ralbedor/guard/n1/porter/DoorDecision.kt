/*
 * Outcome of a door action: done, failed or gone, each with a message.
 */
package com.ralbedor.guard.n1.porter

sealed interface DoorDecision {
    val message: String

    data class Done(override val message: String) : DoorDecision

    data class Failed(override val message: String) : DoorDecision

    data class Gone(override val message: String) : DoorDecision
}
