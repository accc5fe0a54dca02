package com.ralbedor.guard.n1.incident

/**
 * An incident type offered to the guard: [key] is its stable id, [label] the name shown.
 */
data class IncidentTypeChoice(val key: String, val label: String)
