/*
 * Serializable video details for a help entry: url and duracionSegundos are required, the rest
 * default to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AyudaVideoDto(
    val url: String,
    val poster: String? = null,
    val duracionSegundos: Int,
    val subtitulosUrl: String? = null,
    val actualizado: String? = null,
)
