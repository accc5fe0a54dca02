/*
 * Pairs a from/to instant window with an optional ShiftBand.
 */
package com.ralbedor.guard.n1.porter

import java.time.Instant

data class HistoryWindow(
    val from: Instant,
    val to: Instant,
    val shift: ShiftBand?,
)
