package com.ralbedor.guard.n1.time

/**
 * The two-data-point time claim.
 *
 * [capturedAt] — ISO-8601 wall-clock anchor.
 *
 * [ageMs] — time elapsed since capture.
 * `null` means no comparison is possible (boot_count differs).
 */
data class TimeClaim(
    val capturedAt: String,
    val ageMs: Long?,
)
