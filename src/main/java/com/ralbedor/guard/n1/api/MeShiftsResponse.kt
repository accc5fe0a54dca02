package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** Absent `shifts` decodes as empty. */
@Serializable
public data class MeShiftsResponse(
    val shifts: List<GuardShiftDto> = emptyList(),
)
