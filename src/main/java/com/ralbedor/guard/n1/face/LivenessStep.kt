/*
 * Possible liveness outcomes: passed with its gesture, guidance text, or timeout.
 */
package com.ralbedor.guard.n1.face

sealed class LivenessStep {
    data class Passed(val gesture: FaceGesture) : LivenessStep()

    data class Guide(val text: String) : LivenessStep()

    data object TimedOut : LivenessStep()
}
