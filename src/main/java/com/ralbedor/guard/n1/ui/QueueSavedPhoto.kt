package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.evidence.CapturedPhoto

/** Queue the photo for upload; true when queuing did not fail. */
private suspend fun DutyViewModel.queueSavedPhoto(
    photo: CapturedPhoto,
    safeIncidentRef: String,
    shift: WorkingShift,
    account: String,
): Boolean =
    runCatching {
        // Any exception from queuing turns into false, with no error detail kept.
        queuePhoto(photo, safeIncidentRef, shift.siteId, account)
    }.isSuccess
