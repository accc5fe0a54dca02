package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Liveness result attached to a face proof: the gesture check and the
 * passive liveness score with the model that produced it.
 */
@Serializable
data class FaceLivenessWire(
    val gesture: String,
    val gesturePassed: Boolean,
    val passiveScore: Double,
    val passiveFrames: Int,
    val passiveModel: String,
) {
    /**
     * Records a passed gesture only: gesturePassed is always true and passiveModel is fixed, so a
     * failed gesture or another model needs the primary constructor.
     */
    constructor(
        gesture: String,
        passiveScore: Double,
        passiveFrames: Int,
    ) : this(
        gesture         = gesture,
        gesturePassed   = true,
        passiveScore    = passiveScore,
        passiveFrames   = passiveFrames,
        passiveModel    = "minifasnet-v2-v1se",
    )
}
