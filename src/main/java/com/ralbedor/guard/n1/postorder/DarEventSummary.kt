/*
 * Holds one report event: its time, type, text and optional coordinates.
 */
package com.ralbedor.guard.n1.postorder

data class DarEventSummary(
    val at: String,
    val type: String,
    val summary: String,
    val lat: Double?,
    val lng: Double?,
)
