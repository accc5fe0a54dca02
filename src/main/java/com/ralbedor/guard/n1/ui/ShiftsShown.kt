package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.AssignedShift

/**
 * What the Shifts tab renders, as one value: the rows and the freshness that belongs
 * to them.
 */
data class ShiftsShown(
    val shifts: List<AssignedShift>,
    /** How fresh the cache behind [shifts] is. */
    val read: ShiftsRead,
)
