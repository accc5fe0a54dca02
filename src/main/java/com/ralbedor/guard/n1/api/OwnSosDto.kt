package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

// ─── Panic / SOS ──────────────────────────────────────────────────────────────

/**
 * Estado del SOS/panic propio del guardia.
 */
@Serializable
data class OwnSosDto(
    val incidentId: String = "",
    val status: String = "",
    val acknowledgedAt: String? = null,
    val acknowledgedBy: String? = null,
    val closedAt: String? = null,
    val closedBy: String? = null,
)
