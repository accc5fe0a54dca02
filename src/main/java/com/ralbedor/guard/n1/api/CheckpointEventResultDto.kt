/*
 * Describes one checkpoint event result as a serializable record; fields with defaults may be
 * absent from the JSON being decoded.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Media entries stay untyped JsonElement values, so any JSON shape decodes without a dedicated
 * class.
 */
@Serializable
data class CheckpointEventResultDto(
    val eventId: String,
    val runId: String,
    val checkpointId: String,
    val clientEventId: String,
    val recordedAt: String? = null,
    val media: List<JsonElement> = emptyList(),
    val duplicate: Boolean = false,
    val outcome: String? = null,
    val outOfRange: Boolean = false,
    val distanceM: Double? = null,
)
