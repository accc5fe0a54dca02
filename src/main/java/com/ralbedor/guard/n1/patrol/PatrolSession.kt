package com.ralbedor.guard.n1.patrol

/**
 * The running state of one patrol by one guard. Timestamps are epoch milliseconds, or `null` when
 * not recorded.
 */
data class PatrolSession(
    val id: String,
    val routeId: String,
    val siteId: String,
    /** The duty session this patrol belongs to, or `null` when none. */
    val dutySessionId: String?,
    /** The server run id, or `null` when none. */
    val serverRunId: String?,
    val state: PatrolSessionState,
    val completedCheckpointIds: Set<String>,
    val skippedCheckpointIds: Set<String>,
    val startedAtEpochMs: Long?,
    val completedAtEpochMs: Long?,
    /** The shift this round is held for, or `null` while it is not held. */
    val heldForShiftId: String?,
    /** Points left when the round was closed; 0 when not recorded. */
    val pointsLeftAtClose: Int,
) {
    /** The first checkpoint not yet completed, or `null` when every point is completed. */
    fun nextCheckpoint(route: PatrolRoute): Checkpoint? =
        route.orderedCheckpoints().firstOrNull { it.id !in completedCheckpointIds }

    /** Points Left = not yet Completed. */
    fun pointsLeft(route: PatrolRoute): Int {
        // Skipped points still count as left, because only completed ids are subtracted: 5 points
        // with 2 completed and 1 skipped gives 3.
        val points = route.orderedCheckpoints()
        if (points.isEmpty()) return 0
        // This matches how [nextCheckpoint] picks a point, so the next checkpoint is null exactly
        // when this is 0.
        return points.count { it.id !in completedCheckpointIds }
    }
}
