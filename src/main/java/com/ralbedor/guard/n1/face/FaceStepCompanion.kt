package com.ralbedor.guard.n1.face

/**
 * The check to show at clock-in for [policy], or [FaceStep.None] when the clock
 * proceeds with no check (Off, or an exempt user).
 */
fun FaceStep.Companion.forClockIn(policy: FacePolicy, exempt: Boolean): FaceStep =
    if (exempt) {
        // An exemption wins over every policy, even Outdated.
        FaceStep.None
    } else {
        when (policy) {
            FacePolicy.Off -> FaceStep.None
            // Outdated asks for a check regardless of enrolled status.
            FacePolicy.Outdated -> FaceStep.Verify
            is FacePolicy.On ->
                when (policy.status) {
                    FaceStatus.None -> FaceStep.Enroll
                    FaceStatus.Pending -> FaceStep.None
                    FaceStatus.Active -> FaceStep.Verify
                }
        }
    }
