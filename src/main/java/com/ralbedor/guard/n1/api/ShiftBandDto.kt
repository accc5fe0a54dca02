package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * A named shift band of a history reply; start and end are "HH:mm" strings, parsed by the reader.
 */
@Serializable
data class ShiftBandDto(
    val name: String,
    val start: String,
    val end: String,
)
