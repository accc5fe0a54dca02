package com.ralbedor.guard.n1.ui

/** Reloads the tasks. */
internal suspend fun DutyViewModel.refreshTasksResume() {
    // Delegates unchanged, on whatever dispatcher the caller is running.
    refreshTasks()
}
