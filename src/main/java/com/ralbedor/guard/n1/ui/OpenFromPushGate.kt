package com.ralbedor.guard.n1.ui

/** Gate push → refresh the Portería gate. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.openFromPushGate() {
    // Delegates wholly to porteria; no push details are passed along.
    porteria.refreshGate()
}
