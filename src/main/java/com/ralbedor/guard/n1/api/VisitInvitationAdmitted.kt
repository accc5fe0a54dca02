/*
 * Serializable admission result holding the visit entry, visitor name and unit label; a missing
 * document decodes as null and a missing usesLeft as 0.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class VisitInvitationAdmitted(
    val visit: PorterEntryDto,
    val visitorName: String,
    val unitLabel: String,
    val document: PassDocument? = null,
    val usesLeft: Int = 0,
)
