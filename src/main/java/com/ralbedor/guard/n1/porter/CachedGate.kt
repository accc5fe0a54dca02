package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * The operational snapshot for one gate. Fields left at their defaults are
 * omitted when encoded.
 */
@Serializable
data class CachedGate(
    val accessPoints: List<CachedAccessPoint> = emptyList(),
    val authorized: List<CachedAuthorizedVisit> = emptyList(),
    val chosenAccessPointId: String? = null,
    val day: CachedDay? = null,
    val open: CachedOpen? = null,
)
