package com.ralbedor.guard.n1.ui

/** Cleanup for the guard-scoped module stores. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.onProfileCleanup(gone: String) {
    // These resets are unguarded, so an exception stops the rest and skips thread clearing.
    buildingNotices.forget()
    porteria.forgetGateLists()
    parcelDesk.forgetHanded()
    residentDesk.forgetRefused()
    // drop the per-unit threads too; failures are ignored
    if (gone.isNotBlank()) runCatching { threads.clearUnitThreads(gone) }
}
