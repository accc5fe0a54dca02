/*
 * Serializable help entry holding a question, ordered answer steps, a manual link and an optional
 * video.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AyudaItemDto(
    val id: String,
    val rol: String,
    val modulo: String,
    val pregunta: String,
    val pasos: List<String>,
    val manualUrl: String,
    val video: AyudaVideoDto? = null,
)
