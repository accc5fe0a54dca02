package com.ralbedor.guard.n1.porter

/**
 * A door check-in waiting for the guard: who is at the door, for which unit, and the
 * document they gave, if any. [DoorCheckins.prefill] matches [unitLabel] to an active
 * registry unit by normalized label.
 */
data class DoorCheckin(
    val id: String,
    val visitorName: String,
    val unitLabel: String,
    val docType: DocType?,
    val docNumber: String?,
    val createdAt: String,
)
