package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.AssignedShift

/** Fetches the guard's shifts from the API. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.pollShiftsRemote(): ApiResult<List<AssignedShift>> {
    // Exceptions from listMyShifts reach the caller.
    return api.listMyShifts()
}
