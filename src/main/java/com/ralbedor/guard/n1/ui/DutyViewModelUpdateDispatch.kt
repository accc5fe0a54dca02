/*
 * Sends a dispatch action to the view model's api for the given dispatch, stamped with the current
 * time as an ISO-8601 string.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.duty.GeoPoint
import java.time.Instant

/**
 * Passes the api result back as is; fix, outcome and note may be null and are forwarded unchanged.
 */
internal suspend fun DutyViewModel.updateDispatchResult(
    dispatch: DispatchDto,
    action: String,
    fix: GeoPoint?,
    outcome: String?,
    note: String?,
): ApiResult<DispatchDto> = api.updateDispatch(
    dispatch.id,
    action,
    Instant.now().toString(),
    fix,
    outcome,
    note,
)
