package com.ralbedor.guard.n1.face

/** The guard's face enrolment as auth/me reports it: "active", "pending", or anything else. */
enum class FaceStatus {
    /** Enrolled; each clock-in is checked against the enrolled face. */
    Active,

    /** An enrolment was sent and awaits the server. */
    Pending,

    /** Not enrolled. */
    None,
}
