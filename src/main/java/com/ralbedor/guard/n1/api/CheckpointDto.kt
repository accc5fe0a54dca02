/*
 * Holds one checkpoint as a serializable record with an id, name, order, scan codes, optional
 * coordinates and a checklist.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out when decoding, but the first four must be present.
 */
@Serializable
data class CheckpointDto(
    val id: String,
    val name: String,
    val order: Int,
    val qrPayload: String,
    val nfcUid: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val checklist: List<ChecklistItemDto> = emptyList(),
    val toleranceM: Double? = null,
    val confirmMode: String? = null,
)
