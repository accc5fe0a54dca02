/*
 * Bundles a history request, its optional window, shift bands and read result.
 */
package com.ralbedor.guard.n1.porter

data class GateHistory<T>(
    val ask: HistoryAsk,
    val window: HistoryWindow?,
    val bands: List<ShiftBand>,
    val read: HistoryRead<T>,
)
