package com.ralbedor.guard.n1.patrol

/** One checkpoint with its stop status. */
data class PatrolStop(
    val checkpoint: Checkpoint,
    val status: StopStatus,
    /** An optional note for this stop. */
    val note: String?,
    /** Whether this stop needs attention. */
    val attention: Boolean,
)
