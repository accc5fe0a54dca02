/*
 * Serializable response holding parcels, shift bands and an optional cursor; absent lists decode
 * as empty.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ParcelsResponse(
    val parcels: List<ParcelDto> = emptyList(),
    val nextCursor: String? = null,
    val shiftBands: List<ShiftBandDto> = emptyList(),
)
