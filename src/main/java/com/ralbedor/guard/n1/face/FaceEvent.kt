package com.ralbedor.guard.n1.face

import com.ralbedor.guard.n1.ui.EnterDutyPrepare
import com.ralbedor.guard.n1.ui.EnterDutyRecord
import com.ralbedor.guard.n1.ui.EnterDutyReply
import java.time.Instant

/**
 * What the outside world reports to the face gate, one event at a time.
 */
internal sealed interface FaceEvent {
    /** The server's reply together with its record. */
    data class Replied(val answer: EnterDutyReply, val record: EnterDutyRecord) : FaceEvent

    /** A tap; [faceWaived] tells whether the face step was waived for it. */
    data class Tapped(val faceWaived: Boolean) : FaceEvent

    /** Consent was given at [at]. */
    data class Consented(val at: Instant) : FaceEvent

    /** A prepared band is available. */
    data class Fixed(val prepared: EnterDutyPrepare) : FaceEvent

    /** A face proof was captured. */
    class Captured(val proof: FaceProof) : FaceEvent

    /** Capture could not be done; [why] gives the reason. */
    data class CaptureFailed(val why: CaptureFailure) : FaceEvent

    /** The guard backed out. */
    data object Abandoned : FaceEvent

    /** A new policy arrived. */
    data class Policy(val policy: FacePolicy) : FaceEvent
}
