package com.ralbedor.guard.n1.face

/** The face step a clock-in takes: none, a first enrolment, or a check against the enrolled face. */
enum class FaceStep {
    None,
    Enroll,
    Verify,
    ;

    companion object
}
