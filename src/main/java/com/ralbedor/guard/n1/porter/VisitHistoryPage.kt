package com.ralbedor.guard.n1.porter

/** One page of visit history. [nextCursor] is null when there is none. */
data class VisitHistoryPage(
    val visits: List<PorterServerVisit>,
    val nextCursor: String?,
    val bands: List<ShiftBand>,
)
