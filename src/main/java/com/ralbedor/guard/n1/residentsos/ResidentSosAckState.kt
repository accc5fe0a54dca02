package com.ralbedor.guard.n1.residentsos

/** Where the guard's acknowledgment of a resident SOS stands (see [ResidentSosAlert.ackState]). */
enum class ResidentSosAckState {
    Ringing,
    Queued,
    Refused,
    Confirmed,
}
