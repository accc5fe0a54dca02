/*
 * Serializable result holding a required ok flag, run identifier and status string.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * The defaults let input that omits alreadyComplete or completedAt still decode.
 */
@Serializable
data class PatrolCompleteResultDto(
    val ok: Boolean,
    val runId: String,
    val status: String,
    val alreadyComplete: Boolean = false,
    val completedAt: String? = null,
)
