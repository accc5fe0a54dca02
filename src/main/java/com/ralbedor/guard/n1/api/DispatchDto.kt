package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, siteId, guardId, title or status is missing, since they have no
 * defaults; other fields fall back to theirs. The primary constructor leaves closingOutcome null,
 * unlike the secondary one's "unresolved", so the two construction paths differ.
 */
@Serializable
data class DispatchDto(
    val id: String,
    // nullable: a dispatch may have no incident.
    val incidentId: String? = null,
    val siteId: String,
    val guardId: String,
    val title: String,
    val instructions: String = "",
    val status: String,
    val createdAt: String? = null,
    /** Field-guard operational timestamps; optional on the wire, so defaulted. */
    val capturedAt: String? = null,
    val receivedAt: String? = null,
    val enRouteAt: String? = null,
    /** Field-fix verification verdict (null = no tap-in fix on this call). */
    val lastFixVerified: Boolean? = null,
    /** Closing outcome of the dispatch; null when absent on decode and
     *  omitted on encode unless defaults are encoded. */
    val closingOutcome: String? = null,
) {
    /**
     * Secondary constructor without guardId and the timestamp fields:
     * guardId is empty and closingOutcome is "unresolved".
     */
    constructor(
        id: String,
        incidentId: String? = null,
        siteId: String,
        title: String,
        instructions: String = "",
        status: String,
    ) : this(
        id = id,
        incidentId = incidentId,
        siteId = siteId,
        guardId = "",
        title = title,
        instructions = instructions,
        status = status,
        closingOutcome = "unresolved",
    )
}
