package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Visits list response. Every field is optional and falls back to an empty
 * list, zero or `null`.
 */
@Serializable
internal data class VisitsResponse(
    val visits: List<PorterEntryDto> = emptyList(),
    val visitorParkingSpaces: Int = 0,
    val nextCursor: String? = null,
    val shiftBands: List<ShiftBandDto> = emptyList(),
)
