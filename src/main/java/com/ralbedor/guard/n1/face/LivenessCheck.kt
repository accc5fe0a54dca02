package com.ralbedor.guard.n1.face

/** The state of one liveness challenge. */
internal class LivenessCheck(
    /** The gesture the guard was asked to make. */
    val gesture: FaceGesture,
    /** When the challenge started, in millis. */
    val startedAtMs: Long,
) {
    /** When closed eyes were first seen, or null. */
    var closedAtMs: Long? = null

    /** The challenge's outcome once it reaches one, or null. */
    var done: LivenessStep? = null

    /** When the turned head was first seen, or null. */
    var turnedAtMs: Long? = null

    /** Whether open eyes have been seen. */
    var sawOpen: Boolean = false
}
