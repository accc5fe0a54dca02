package com.ralbedor.guard.n1.porter

/** Open visits together with the time they were fetched. */
data class OpenVisits(val fetchedAt: String, val visits: List<PorterServerVisit>)
