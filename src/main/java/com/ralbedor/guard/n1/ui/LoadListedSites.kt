package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.SiteDto
import com.ralbedor.guard.n1.api.SitesResponse
import com.ralbedor.guard.n1.session.GuardProfile

/**
 * Returns the sites to show: the fresh sites on `ApiResult.Ok` (saved to the
 * phone while the same account is still signed in), else the last sites saved
 * on the phone. `null` when the server answered 401 or nothing could be read.
 */
internal suspend fun DutyViewModel.loadListedSites(
    result: ApiResult<SitesResponse>,
    authOk: GuardProfile,
): List<SiteDto>? = when (result) {
    is ApiResult.Ok -> {
        val fresh = result.value.sites
        // Skip saving if a different account signed in while the request ran.
        if (stillSignedIn(authOk)) {
            // A failed save is swallowed; the fresh sites are returned regardless.
            runCatching { savedShifts.saveSites(authOk.accountId, fresh) }
        }
        fresh
    }
    is ApiResult.Err -> if (result.status == 401) null
    else runCatching { savedShifts.read(authOk.accountId)?.sites }.getOrNull()
}
