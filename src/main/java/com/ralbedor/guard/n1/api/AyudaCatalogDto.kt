/*
 * Pairs a catalog version with its item list; neither field has a default, so both are required
 * when decoding.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AyudaCatalogDto(
    val version: String,
    val items: List<AyudaItemDto>,
)
