package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.face.FaceRefusal
import java.time.OffsetDateTime

/**
 * The closed set of things an attempt to go on duty can come back saying.
 */
internal sealed class EnterDutyReply {
    /** The clock-in was confirmed. */
    data class Confirmed(
        val sessionId: String,
        val clockInAt: OffsetDateTime?,
        val late: Boolean,
        val overrideUsed: Boolean,
    ) : EnterDutyReply()

    /**
     * The attempt was not confirmed; [record] keeps what is needed to resend
     * it with the same key.
     */
    data class Unconfirmed(val record: EnterDutyRecord) : EnterDutyReply()

    /** The clock-in needs an override; [why] says why. */
    data class NeedsOverride(val why: String) : EnterDutyReply()

    /** The shift has already finished. */
    data object ShiftFinished : EnterDutyReply()

    /** An override request is waiting for a decision. */
    data class OverridePending(val requestId: String) : EnterDutyReply()

    /** The clock-in was rejected with [message]. */
    data class Rejected(val message: String) : EnterDutyReply()

    /** The override request was refused; [note] explains why. */
    data class OverrideRefused(val note: String) : EnterDutyReply()
    /** The face check refused — see [FaceRefusal]. */
    data class FaceRefused(val refusal: FaceRefusal) : EnterDutyReply()
}
