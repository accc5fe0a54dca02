package com.ralbedor.guard.n1.ui

/** Distance to a stop, its radius, whether we are inside it, and the location
 *  accuracy if known. */
data class StopDistance(
    val meters: Int,
    val radiusM: Int,
    val inside: Boolean,
    val accuracyM: Int?,
)
