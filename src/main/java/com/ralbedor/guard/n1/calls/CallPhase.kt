package com.ralbedor.guard.n1.calls

/** Where the current call stands. */
enum class CallPhase {
    Idle,
    /** Our call, waiting for Central to answer. */
    Calling,
    /** Central calls us. */
    Ringing,
    Connecting,
    Connected,
    Ended,
}
