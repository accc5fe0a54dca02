package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * The drafted shift note: status is "generado" once the draft is ready; draft is null until then.
 */
@Serializable
data class ShiftNoteDraftDto(
    val status: String,
    val draft: String? = null,
)
