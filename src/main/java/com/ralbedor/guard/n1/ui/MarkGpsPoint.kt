package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.GpsMarkPlan

/** Starts the GPS mark of [next] with [plan]. */
internal suspend fun DutyViewModel.markGpsPoint(next: Checkpoint, plan: GpsMarkPlan) {
    // Same call as markFarPoint, but plan may be any GpsMarkPlan kind.
    startGpsMark(next, plan, "")
}
