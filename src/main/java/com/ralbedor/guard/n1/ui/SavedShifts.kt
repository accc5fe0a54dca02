package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.SiteDto
import com.ralbedor.guard.n1.duty.AssignedShift

/**
 * The shift and site tables cached on the device for one account. Either
 * list is null when its cache is missing or unreadable; [savedAtEpochMs] is
 * when [shifts] was saved, 0 when unknown.
 */
internal data class SavedShifts(
    val accountId: String,
    val shifts: List<AssignedShift>?,
    val savedAtEpochMs: Long,
    val sites: List<SiteDto>?,
)
