package com.ralbedor.guard.n1.patrol

/** Marks a checkpoint of the live round as completed, on the phone. */
object CheckpointCompletion {

    /**
     * Completes [checkpointId] (a checkpoint id, or else a scanned payload of [route]) on
     * [session]. Completing the last point left moves the round to Closing, stamped with
     * [nowMs], so its close is queued right after the point.
     */
    fun completeCheckpoint(
        session: PatrolSession,
        route: PatrolRoute,
        checkpointId: String,
        nowMs: Long,
    ): CheckpointCompleteResult {
        if (session.state != PatrolSessionState.InProgress) return CheckpointCompleteResult.Err("La ronda no está en curso")
        if (session.routeId != route.id) return CheckpointCompleteResult.Err("El punto no es de esta ronda")
        val checkpoint = route.checkpoints.firstOrNull { it.id == checkpointId }
            ?: route.findByPayload(checkpointId)
            ?: return CheckpointCompleteResult.Err("Punto desconocido en esta ronda")
        if (checkpoint.id in session.completedCheckpointIds) return CheckpointCompleteResult.Err("Este punto ya está marcado")
        val completed = session.completedCheckpointIds + checkpoint.id
        val advanced = session.copy(completedCheckpointIds = completed)
        val next = if (advanced.pointsLeft(route) == 0) {
            advanced.copy(state = PatrolSessionState.Closing, completedAtEpochMs = nowMs, pointsLeftAtClose = 0)
        } else {
            advanced
        }
        return CheckpointCompleteResult.Ok(next, checkpoint)
    }
}
