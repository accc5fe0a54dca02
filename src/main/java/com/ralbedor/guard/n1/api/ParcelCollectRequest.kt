package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Datos del retiro de una encomienda. `clientEventId`, `collectorName` y
 * `capturedAt` son obligatorios; `collectorRut` y `collectorNote` son opcionales.
 */
@Serializable
data class ParcelCollectRequest(
    val clientEventId: String,
    val collectorName: String,
    val capturedAt: String,
    val collectorRut: String? = null,
    val collectorNote: String? = null,
)
