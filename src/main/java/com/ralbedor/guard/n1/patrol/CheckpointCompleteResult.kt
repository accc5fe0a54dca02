/*
 * Either a session paired with its checkpoint, or an error reason string.
 */
package com.ralbedor.guard.n1.patrol

sealed class CheckpointCompleteResult {
    data class Ok(val session: PatrolSession, val checkpoint: Checkpoint) : CheckpointCompleteResult()
    data class Err(val reason: String) : CheckpointCompleteResult()
}
