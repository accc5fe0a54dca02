package com.ralbedor.guard.n1.porter

/**
 * The defaults ask for all of yesterday with an empty query.
 */
data class HistoryAsk(
    val span: HistorySpan = HistorySpan.Yesterday,
    /** Null = the whole day, the default view. */
    val shift: ShiftBand? = null,
    val query: String = "",
)
