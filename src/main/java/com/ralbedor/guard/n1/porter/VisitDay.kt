package com.ralbedor.guard.n1.porter

/** The visits of one day, with the time they were fetched. */
data class VisitDay(val day: String, val fetchedAt: String, val visits: List<PorterServerVisit>)
