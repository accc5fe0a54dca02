package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.DispatchDto

/** Applies the server's dispatch status to the resident SOS store. A failure
 *  is captured in the returned result instead of being thrown. */
internal suspend fun DutyViewModel.applyDispatchStatus(
    account: String,
    result: ApiResult.Ok<DispatchDto>,
): Result<Unit> = runCatching {
    // runCatching also catches CancellationException, so cancellation shows up as a failed Result.
    residentSos.applyServerStatus(account, result.value)
}
