package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.AssignedShift
import com.ralbedor.guard.n1.session.GuardProfile

/**
 * Turns the shifts fetch into what the screen shows: the server's shifts, else
 * the last shifts saved on the phone, else an empty list marked as failed.
 * `null` when the server answered 401.
 */
internal suspend fun DutyViewModel.loadShownShifts(
    result: ApiResult<List<AssignedShift>>,
    authOk: GuardProfile,
): ShiftsShown? = when (result) {
    is ApiResult.Ok -> {
        // Save only while the same account is still signed in; a failed save
        // must not block the shift list.
        if (stillSignedIn(authOk)) {
            runCatching {
                // Stored with the shifts so a later Phone read carries when they were saved.
                val now = System.currentTimeMillis()
                savedShifts.saveShifts(authOk.accountId, result.value, now)
            }
        }
        ShiftsShown(result.value, ShiftsRead.Server)
    }
    is ApiResult.Err -> if (result.status == 401) null else {
        val last = runCatching { savedShifts.read(authOk.accountId) }.getOrNull()
        // An empty saved list still counts as Phone data. Failed is used only when nothing is
        // saved or the read throws, and is marked unreachable only for negative statuses.
        last?.shifts?.let {
            ShiftsShown(it, ShiftsRead.Phone(last.savedAtEpochMs))
        } ?: ShiftsShown(emptyList(), ShiftsRead.Failed(offline = result.status < 0))
    }
}
