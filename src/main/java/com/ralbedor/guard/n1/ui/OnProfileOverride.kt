package com.ralbedor.guard.n1.ui

/** Reads the override decision. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.onProfileOverride() {
    // Any result of readOverrideDecision is discarded; nothing returns to the caller.
    readOverrideDecision()
}
