package com.ralbedor.guard.n1.face

import com.ralbedor.guard.n1.ui.EnterDutyPrepare
import com.ralbedor.guard.n1.ui.EnterDutyReply

/**
 * The face gate of clock-in: moves [state] on by [event]. A tap opens the face step the policy
 * asks for (consent first when enrolling); the prepared record and the capture are gathered in
 * either order and joined; the server's reply to a sent proof closes the gate or asks again.
 * A gate that stays [FaceGateState.Armed] after a tap means the clock-in goes without a face.
 */
internal fun faceGate(state: FaceGateState, event: FaceEvent): FaceGateStep<FaceEffect> {
    val none = emptyList<FaceEffect>()
    if (event is FaceEvent.Policy) {
        val next = when (state) {
            is FaceGateState.Armed -> FaceGateState.Armed(event.policy)
            is FaceGateState.Gathering -> state.copy(policy = event.policy)
            is FaceGateState.Sent -> state.copy(policy = event.policy)
        }
        return FaceGateStep(next, none)
    }
    if (event == FaceEvent.Abandoned) return FaceGateStep(FaceGateState.Armed(state.policy), none)
    return when (state) {
        is FaceGateState.Armed -> when (event) {
            is FaceEvent.Tapped -> {
                val step = FaceStep.forClockIn(state.policy, event.faceWaived)
                when (step) {
                    FaceStep.None -> FaceGateStep(state, none)
                    // An outdated policy asks for a capture this app cannot make.
                    else -> FaceGateStep(
                        FaceGateState.Gathering(
                            state.policy,
                            step,
                            1,
                            capture = if (state.policy == FacePolicy.Outdated) Capture.Unsupported else null,
                        ),
                        none,
                    )
                }
            }
            else -> FaceGateStep(state, none)
        }
        is FaceGateState.Gathering -> when (event) {
            is FaceEvent.Consented -> FaceGateStep(state.copy(enroll = FaceEnroll(event.at)), none)
            is FaceEvent.Fixed -> join(state.copy(fix = event.prepared))
            is FaceEvent.Captured -> join(state.copy(capture = Capture.Done(event.proof)))
            is FaceEvent.CaptureFailed -> join(state.copy(capture = Capture.Failed(event.why)))
            else -> FaceGateStep(state, none)
        }
        is FaceGateState.Sent -> when (event) {
            is FaceEvent.Replied -> replied(state, event.answer, event.record)
            else -> FaceGateStep(state, none)
        }
    }
}

/** What the shell draws over the tap surface for [this] gate state, or null for nothing. */
internal fun FaceGateState.overlay(): FaceOverlay? {
    val gathering = this as? FaceGateState.Gathering ?: return null
    if (gathering.capture != null) return null
    if (gathering.step == FaceStep.Enroll && gathering.enroll == null) return FaceOverlay.Consent
    return FaceOverlay.Camera(gathering.attempt, gathering.retry)
}

/** Joins the prepared record with the capture once both are known. */
internal fun join(s: FaceGateState.Gathering): FaceGateStep<FaceEffect> {
    val fix = s.fix ?: return FaceGateStep(s, emptyList())
    val capture = s.capture ?: return FaceGateStep(s, emptyList())
    val armed = FaceGateState.Armed(s.policy)
    return when (fix) {
        is EnterDutyPrepare.Rejected -> FaceGateStep(armed, emptyList())
        is EnterDutyPrepare.Ready -> when (capture) {
            is Capture.Done -> {
                val payload = FacePayload.Proof(capture.proof, s.enroll)
                FaceGateStep(
                    FaceGateState.Sent(s.policy, s.step, s.attempt, s.enroll, payload),
                    listOf(FaceEffect.Send(fix.record, payload)),
                )
            }
            is Capture.Failed -> FaceGateStep(
                armed,
                listOf(FaceEffect.Offer(captureFailedWhy(capture.why), fix.record, FacePayload.Unavailable(capture.why))),
            )
            Capture.Unsupported -> FaceGateStep(
                armed,
                listOf(FaceEffect.Offer("Actualiza Guardia.", fix.record, FacePayload.None)),
            )
        }
        is EnterDutyPrepare.NeedsOverride -> when (capture) {
            is Capture.Done -> FaceGateStep(
                armed,
                listOf(FaceEffect.Offer(fix.why, fix.record, FacePayload.Proof(capture.proof, s.enroll))),
            )
            is Capture.Failed -> FaceGateStep(
                armed,
                listOf(
                    FaceEffect.Offer(
                        captureFailedWhy(capture.why) + " " + fix.why,
                        fix.record,
                        FacePayload.Unavailable(capture.why),
                    ),
                ),
            )
            Capture.Unsupported -> FaceGateStep(
                armed,
                listOf(FaceEffect.Offer("Actualiza Guardia. " + fix.why, fix.record, FacePayload.None)),
            )
        }
    }
}

/**
 * The server's answer to a sent proof. A refusal that leaves attempts asks for a new capture of
 * the same record; one that means the cached policy is stale reloads it; one with no attempts left
 * offers the record for a supervisor override with the proof that was sent.
 */
private fun replied(
    s: FaceGateState.Sent,
    answer: EnterDutyReply,
    record: com.ralbedor.guard.n1.ui.EnterDutyRecord,
): FaceGateStep<FaceEffect> {
    val armed = FaceGateState.Armed(s.policy)
    val refusal = (answer as? EnterDutyReply.FaceRefused)?.refusal ?: return FaceGateStep(armed, emptyList())
    val why = refusedWhy(refusal)
    return when (refusal) {
        is FaceRefusal.Mismatch ->
            if (refusal.attemptsLeft > 0) again(s, EnterDutyPrepare.Ready(record), why)
            else FaceGateStep(armed, listOf(FaceEffect.Offer(why, record, s.payload)))
        is FaceRefusal.LivenessFailed ->
            if (refusal.attemptsLeft > 0) again(s, EnterDutyPrepare.Ready(record), why)
            else FaceGateStep(armed, listOf(FaceEffect.Offer(why, record, s.payload)))
        FaceRefusal.InvalidProof, FaceRefusal.Replay -> again(s, EnterDutyPrepare.Ready(record), why)
        FaceRefusal.NotEnrolled, FaceRefusal.Required -> FaceGateStep(armed, listOf(FaceEffect.ReloadPolicy))
        FaceRefusal.Exhausted, FaceRefusal.Unavailable ->
            FaceGateStep(armed, listOf(FaceEffect.Offer(why, record, s.payload)))
    }
}

/** A refused proof: the camera opens again for the next attempt, the record already prepared. */
internal fun again(s: FaceGateState.Sent, ready: EnterDutyPrepare.Ready, why: String): FaceGateStep<FaceEffect> =
    FaceGateStep(
        FaceGateState.Gathering(s.policy, s.step, s.attempt + 1, s.enroll, ready, null, why),
        emptyList(),
    )
