package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.GpsMarkPlan

/** Starts the GPS mark of [next] with the fix carried by [plan]. */
internal suspend fun DutyViewModel.markFarPoint(next: Checkpoint, plan: GpsMarkPlan.WithFix) {
    // No drift value is passed; the fix travels inside plan.
    startGpsMark(next, plan, "")
}
