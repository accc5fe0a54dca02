package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Face proof: the captured image, its landmarks, the liveness result and the
 * capture time.
 */
@Serializable
data class FaceProofWire(
    val capture: String,
    val image: String,
    val landmarks: List<List<Double>>,
    val liveness: FaceLivenessWire,
    val capturedAt: String,
) {
    /**
     * Always sets capture to "aligned_crop"; any other capture kind must use the primary
     * constructor, which is also the one deserialization uses.
     */
    constructor(
        image: String,
        landmarks: ArrayList<List<Double>>,
        liveness: FaceLivenessWire,
        capturedAt: String,
    ) : this(
        capture    = "aligned_crop",
        image      = image,
        landmarks  = landmarks,
        liveness   = liveness,
        capturedAt = capturedAt,
    )
}
