/*
 * Pairs a checkpoint's id and name with a distance and radius.
 */
package com.ralbedor.guard.n1.patrol

data class FarFromPoint(
    val checkpointId: String,
    val checkpointName: String,
    val distanceM: Double,
    val radiusM: Double,
)
