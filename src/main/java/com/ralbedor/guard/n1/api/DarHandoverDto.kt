package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Handover note for the relief Guard taking over this post. Every field is optional.
 */
@Serializable
data class DarHandoverDto(
    val reliefGuardId: String? = null,
    val reliefGuardName: String? = null,
    val at: String? = null,
    val note: String? = null,
)
