/*
 * Confirms a checkpoint action form: clears the pending form state, then records the checkpoint
 * either as a GPS mark or as a local scan completion with the form answers.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.postorder.CheckpointActionForm
import kotlinx.coroutines.flow.update

internal suspend fun confirmActionForm(
    model: DutyViewModel,
    gps: PendingGpsMark?,
    cp: Checkpoint,
    answers: String?,
    scanned: String?,
    preferNfc: Boolean,
    form: CheckpointActionForm,
) {
    model._state.update { it.withoutPendingForm().copy(actionSaving = false) }
    // A pending GPS mark takes precedence, and the scan value, NFC preference and form photo then
    // go unused.
    if (gps != null) {
        model.queueGpsMark(
            cp,
            gps.plan,
            gps.reason.orEmpty(),
            answers,
        )
        return
    }
    // A missing scan is passed as an empty string.
    model.completeLocalCheckpoint(
        scanned.orEmpty(),
        preferNfc,
        answers,
        cp,
        form.photo,
    )
}

/** The state with the checkpoint action form and what it was opened for cleared. */
internal fun DutyUiState.withoutPendingForm(): DutyUiState = copy(
    pendingActionForm = null,
    pendingCheckpoint = null,
    pendingPreferNfc = false,
    pendingScan = null,
    pendingGpsMark = null,
    formManualEntry = false,
    formPhoto = null,
)
