package com.ralbedor.guard.n1.ui

/** A trimmed QR/NFC payload → the checkpoint-form entry. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.scanPayload(trimmed: String, asNfc: Boolean) {
    // Callers must trim first; the payload is passed on unchanged here.
    beginCheckpointForm(trimmed, asNfc)
}
