/*
 * Bundles gate data into one immutable value, and every field defaults to empty or null.
 */
package com.ralbedor.guard.n1.porter

data class GateSnapshot(
    val accessPoints: List<AccessPoint> = emptyList(),
    val authorized: List<AuthorizedVisit> = emptyList(),
    val chosenAccessPointId: String? = null,
    val day: VisitDay? = null,
    val open: OpenVisits? = null,
)
