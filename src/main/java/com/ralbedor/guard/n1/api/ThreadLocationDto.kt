/*
 * Serializable coordinate pair; accuracyM may be absent, and then decodes as null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadLocationDto(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double? = null,
)
