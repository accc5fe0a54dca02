/*
 * True only when a holds and b is non-null; a blank b counts.
 */
package com.ralbedor.guard.n1.ui

internal suspend fun isDutyAndSite(
    a: Boolean,
    b: String?,
): Boolean = a && b != null
